package app.welvorix.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizItem {
	public Long id = 0L;
	public String question = "";
	public String answer = "";
	public String category = "";
	
	/**
	 * Builds one item per array element; a missing key keeps the field default, so the result
	 * never holds nulls.
	 */
	public static QuizItem[] parseArray(JSONArray jsonary) throws JSONException {
		int num = jsonary.length();
		QuizItem[] items = new QuizItem[num];
		for (int i = 0; i < num; ++i) {
			// Throws JSONException when an element is not an object, which aborts the whole parse.
			JSONObject obj = jsonary.getJSONObject(i);
			QuizItem item = new QuizItem();
			item.id = obj.optLong("id", item.id);
			item.question = obj.optString("question", item.question);
			item.answer = obj.optString("answer", item.answer);
			item.category = obj.optString("category", item.category);
			items[i] = item;
		}
		return items;
	}
}
