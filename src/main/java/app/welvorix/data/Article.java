/*
 * Article record plus a parser that builds one Article from each object in a JSON array.
 */
package app.welvorix.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article {
	public long id = 0;
	public String title = "";
	public String content = "";
	public long updateAt = 0;
	
	/**
	 * A non-object element makes getJSONObject throw JSONException. Missing keys keep the
	 * defaults; for example, an object without update_at leaves updateAt at 0.
	 */
	public static Article[] parseArray(JSONArray jsonary) throws JSONException {
		int num = jsonary.length();
		Article[] articles = new Article[num];
		for (int i = 0; i < num; ++i) {
			JSONObject obj = jsonary.getJSONObject(i);
			Article article = new Article();
			article.id = obj.optLong("id", article.id);
			article.title = obj.optString("title", article.title);
			article.content = obj.optString("content", article.content);
			article.updateAt = obj.optLong("update_at", article.updateAt);
			articles[i] = article;
		}
		return articles;
	}
}
