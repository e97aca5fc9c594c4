/*
 * Stand-in for the app's server (part of the replacement in stubs/server): the data it starts
 * with. Settings (versions, maintenance, image encryption), news, FAQ, terms and privacy texts,
 * pages, stamps, coin products, linked-app packages, room tags and the neighbouring locales of the
 * public-room search. -Dserver.seed=file.json replaces it.
 */
package appserver;

/**
 * Holds the default seed as one JSON text block that carries every section the ServerData
 * constructor reads with required getters, plus the optional users list. The doubled backslashes
 * in the texts leave a \n escape in the JSON, which becomes a newline only when the text is
 * parsed. The one seeded user, 331, leaves the first new user id at 1000, since max(1000, 331 + 1)
 * is 1000.
 */
final class SeedData {
	private SeedData() {
	}

	static final String JSON = """
{
  "config": {
    "min_version": 0,
    "update_url": "/page/update",
    "maintenance": false,
    "image_encrypt": 1,
    "phone_number_check": false,
    "send_file_in_group_room": true,
    "one_time_id_seconds": 600,
    "campaign_stamp_id": 3,
    "upload_password": ""
  },
  "news": [
    {"id": 1, "lang": "en", "title": "Welcome", "content": "Thank you for using the app. Rooms, stamps and calls are ready.", "update_at": 1700000000000},
    {"id": 2, "lang": "en", "title": "Maintenance notice", "content": "The service may stop for a short time for maintenance.", "update_at": 1700500000000},
    {"id": 3, "lang": "ja", "title": "ようこそ", "content": "ご利用ありがとうございます。ルーム・スタンプ・通話をお楽しみください。", "update_at": 1700000000000},
    {"id": 4, "lang": "ja", "title": "メンテナンスのお知らせ", "content": "メンテナンスのため短時間サービスを停止することがあります。", "update_at": 1700500000000}
  ],
  "faq": [
    {"id": 1, "lang": "en", "category": "Account", "question": "How do I move to a new phone?", "answer": "Issue a moving ID under Account settings on the old phone and enter it on the new one."},
    {"id": 2, "lang": "en", "category": "Friends", "question": "How do I add a friend?", "answer": "Use a QR code, a keyword search or a one-time ID on the add-friend screen."},
    {"id": 3, "lang": "en", "category": "Rooms", "question": "Who can change a room?", "answer": "Hosts can change the settings and the members of a room."},
    {"id": 4, "lang": "ja", "category": "アカウント", "question": "機種変更の方法は?", "answer": "旧端末のアカウント設定で引き継ぎIDを発行し、新端末で入力してください。"},
    {"id": 5, "lang": "ja", "category": "友だち", "question": "友だちの追加方法は?", "answer": "友だち追加画面でQRコード、キーワード検索、ワンタイムIDを使えます。"}
  ],
  "texts": {
    "terms": "Terms of use\\n1. Use the service lawfully.\\n2. Do not post what hurts others.\\n3. The operator may suspend accounts that break these terms.",
    "terms_ja": "利用規約\\n1. 法令を守ってご利用ください。\\n2. 他人を傷つける投稿はしないでください。\\n3. 規約に反するアカウントは停止することがあります。",
    "privacy": "Privacy policy\\nThe server keeps your profile, friends and room settings. Chat posts travel between devices and are not kept on the server.",
    "privacy_ja": "プライバシーポリシー\\nサーバーはプロフィール・友だち・ルーム設定を保存します。投稿は端末間で送られ、サーバーには保存されません。"
  },
  "pages": {
    "account_help": "<html><body><h1>Account help</h1><p>Forgot your password? Verify your phone number again in the app to get a temporary password.</p></body></html>",
    "contact": "<html><body><h1>Contact</h1><p>Send us a report from the app's report screen.</p></body></html>",
    "help/en": "<html><body><h1>Help</h1><p>Rooms, friends, stamps and calls are explained in the FAQ.</p></body></html>",
    "help/ja": "<html><body><h1>ヘルプ</h1><p>ルーム・友だち・スタンプ・通話についてはFAQをご覧ください。</p></body></html>",
    "license/en": "<html><body><h1>Open source licenses</h1><p>Apache License 2.0: AndroidX, Glide, Picasso, OkHttp.</p></body></html>",
    "license/ja": "<html><body><h1>オープンソースライセンス</h1><p>Apache License 2.0: AndroidX, Glide, Picasso, OkHttp.</p></body></html>",
    "update": "<html><body><h1>Update</h1><p>A newer version of the app is required.</p></body></html>",
    "invite": "<html><body><h1>{name} invites you</h1><p>Install the app and open it with invite code {code}.</p></body></html>"
  },
  "stamps": [
    {"id": 1, "name": "Hello", "size": 4, "priceJa": 0, "gist": "Greetings", "author": "Studio A", "taste": "cute", "created_at": 1690000000000, "RegionLang": "", "Released": true, "imgVersion": 1},
    {"id": 2, "name": "Cats", "size": 8, "priceJa": 100, "gist": "Cats for every mood", "author": "Studio A", "taste": "cute", "created_at": 1695000000000, "RegionLang": "", "Released": true, "imgVersion": 1},
    {"id": 3, "name": "Office", "size": 8, "priceJa": 120, "gist": "Work chat", "author": "Studio B", "taste": "business", "created_at": 1699000000000, "RegionLang": "", "Released": true, "imgVersion": 1},
    {"id": 4, "name": "Kanji", "size": 6, "priceJa": 100, "gist": "文字スタンプ", "author": "Studio B", "taste": "text", "created_at": 1699500000000, "RegionLang": "ja", "Released": true, "imgVersion": 1},
    {"id": 5, "name": "Coming soon", "size": 8, "priceJa": 150, "gist": "Not on sale yet", "author": "Studio C", "taste": "cute", "created_at": 1700000000000, "RegionLang": "", "Released": false, "imgVersion": 1}
  ],
  "products": [
    {"id": 1, "coin": 100, "price_ja": 120, "price_en": 0.99, "price_zh_CN": 6.0, "price_zh_TW": 30.0, "product_id_android": "coin_100", "product_id_ios": "coin.100"},
    {"id": 2, "coin": 550, "price_ja": 600, "price_en": 4.99, "price_zh_CN": 30.0, "price_zh_TW": 150.0, "product_id_android": "coin_550", "product_id_ios": "coin.550"}
  ],
  "coop_packages": ["com.example.partner"],
  "room_tags": {
    "1": {"content": "music", "lang": "en"},
    "2": {"content": "games", "lang": "en"},
    "3": {"content": "study", "lang": "en"},
    "4": {"content": "雑談", "lang": "ja"}
  },
  "near_locales": {
    "ja_JP": ["ko_KR", "zh_TW"],
    "en_US": ["en_GB", "es_ES"]
  },
  "users": [
    {"id": 331, "login_id": "", "name": "Information", "self_intro": "News from the service"}
  ]
}
""";
}
