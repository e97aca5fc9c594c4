package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.welvorix.data.Article;
import app.welvorix.data.QuizItem;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** J117 image upload and download, J95/J96 news and FAQ, through app.net. */
public class FileServerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.get();
	}

	private static byte[] download(ImageRequest request) throws Exception {
		final byte[][] got = new byte[1][];
		final CountDownLatch done = new CountDownLatch(1);
		new DownloadTask(new CallbackHolder(new DownloadCallback() {
			@Override
			public void onDownloaded(byte[] bytes) {
				got[0] = bytes;
				done.countDown();
			}

			@Override
			public void onFailure(Exception e) {
				done.countDown();
			}
		}), request).run();
		done.await(10, TimeUnit.SECONDS);
		return got[0];
	}

	@Test
	public void uploadedImageComesBackUnderItsPath() throws Exception {
		byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff, 13, 10};
		final String[] body = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		AsyncUploadRequest upload = new AsyncUploadRequest(new ResultCallback() {
			@Override
			public void onSuccess(String text) {
				body[0] = text;
				done.countDown();
			}

			@Override
			public void onFailure(Exception e) {
				done.countDown();
			}
		});
		upload.params.put("id", "42");
		upload.files.put("ab12.png", image);
		upload.execute(ApiEndpoints.UPLOAD_IMAGE);
		done.await(10, TimeUnit.SECONDS);
		JSONObject reply = new JSONObject(body[0]);
		assertEquals(200, reply.getInt("ret"));
		ImageRequest stored = new ImageRequest(ApiEndpoints.IMAGE_BASE_URL, reply.getString("img_url"));
		assertTrue(stored.url.startsWith(ApiEndpoints.IMAGE_BASE_URL) && stored.url.contains("uploads2"));
		assertArrayEquals(image, download(stored));
		assertEquals(null, download(new ImageRequest(ApiEndpoints.IMAGE_BASE_URL, "/uploads2/none.png")));
	}

	@Test
	public void newsAndFaqFollowTheLanguage() throws Exception {
		Article[] ja = Article.parseArray(TestServer.post(ApiEndpoints.NEWS_LIST, new JSONObject().put("user_id", 1).put("locale", 37)).getJSONArray("data"));
		Article[] en = Article.parseArray(TestServer.post(ApiEndpoints.NEWS_LIST, new JSONObject().put("user_id", 1).put("locale", 19)).getJSONArray("data"));
		assertTrue(ja.length > 0 && en.length > 0 && ja[0].id != en[0].id);
		QuizItem[] faq = QuizItem.parseArray(TestServer.post(ApiEndpoints.FAQ_LIST, new JSONObject().put("locale", "en_US")).getJSONArray("data"));
		assertTrue(faq.length > 0 && !faq[0].answer.isEmpty());
	}
}
