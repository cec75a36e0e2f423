// Stand-in for the app's back end: loads its catalogue (magazines, articles, audio, ads, goods, seed accounts) from data.json.
package backend;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's read-only data, as read from backend/data.json on the class path, with the
 * links (issue -> magazine, article -> issue, album -> class) and id indexes filled in.
 * Article ids are issue id * 10 + position (1..6); chapter ids are album id + 3-digit number.
 */
public class BackendData {

    /** File names by role (class, magazine, article, big, album, ad, avatar, audio) and audio_ms. */
    Map<String, String> files;
    List<Account> accounts;
    List<MagClass> magazine_classes;
    List<Magazine> magazines;
    List<Integer> picked_articles;
    List<Integer> health_articles;
    List<Comment> comments;
    List<AudioClass> audio_classes;
    Columns columns;
    List<String> hot_keywords;
    List<Ad> ads;
    List<Goods> goods;
    Pay pay;

    final transient Map<String, MagClass> classById = new LinkedHashMap<>();
    final transient Map<String, Magazine> magazineById = new LinkedHashMap<>();
    final transient Map<Integer, Issue> issueById = new LinkedHashMap<>();
    final transient Map<Integer, Article> articleById = new LinkedHashMap<>();
    final transient Map<Integer, Album> albumById = new LinkedHashMap<>();
    final transient List<Article> allArticles = new ArrayList<>();
    final transient List<Album> allAlbums = new ArrayList<>();

    static class Account {
        String user_id, user_name, password, nick_name;
    }

    static class MagClass {
        String class_id, class_name;
    }

    static class Magazine {
        String magazine_id, class_id, magazine_name, title, description;
        List<Issue> issues;
        transient MagClass magClass;

        /** The newest issue (by year, then month). */
        Issue latest() {
            Issue latest = null;
            for (Issue issue : issues) {
                if (latest == null || issue.year * 100 + issue.month > latest.year * 100 + latest.month) {
                    latest = issue;
                }
            }
            return latest;
        }
    }

    static class Issue {
        int item_id, year, month, number;
        String create_time;
        List<Article> articles;
        transient Magazine magazine;

        String volume() {
            return year + "年第" + number + "期";
        }
    }

    static class Article {
        String title, author, intro;
        /** 0 big image, 1 text only, 2 one image, 3 three images. */
        int style;
        transient int id;
        transient Issue issue;
    }

    static class Comment {
        int article_id;
        String user_id, content, create_time;
    }

    static class AudioClass {
        String class_id, class_name;
        List<Album> albums;
    }

    static class Album {
        int item_id, chapters, click_count;
        String item_name, broadcaster;
        transient AudioClass audioClass;
    }

    static class Columns {
        List<String> fivestar, attention, picked;
        List<Integer> hotlisten;
    }

    static class Ad {
        /** ad_type 1 opens a magazine (ad_category_type 2, magazine_id); 2 opens the web page ad_url. */
        String app_ad_id, ad_name, ad_type, ad_category_type, magazine_id, ad_url;
    }

    static class Goods {
        int goods_id;
        String goods_name, price, description;
    }

    static class Pay {
        String appid, partnerid, key;
    }

    /** Reads backend/data.json from the class path and links it up. */
    static BackendData load() {
        try (InputStream in = BackendData.class.getResourceAsStream("/backend/data.json")) {
            if (in == null) {
                throw new IllegalStateException("backend/data.json is not on the class path");
            }
            BackendData data = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), BackendData.class);
            data.link();
            return data;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void link() {
        for (MagClass c : magazine_classes) {
            classById.put(c.class_id, c);
        }
        for (Magazine m : magazines) {
            m.magClass = classById.get(m.class_id);
            magazineById.put(m.magazine_id, m);
            for (Issue issue : m.issues) {
                issue.magazine = m;
                issueById.put(issue.item_id, issue);
                for (int i = 0; i < issue.articles.size(); i++) {
                    Article a = issue.articles.get(i);
                    a.id = issue.item_id * 10 + i + 1;
                    a.issue = issue;
                    articleById.put(a.id, a);
                    allArticles.add(a);
                }
            }
        }
        for (AudioClass c : audio_classes) {
            for (Album album : c.albums) {
                album.audioClass = c;
                albumById.put(album.item_id, album);
                allAlbums.add(album);
            }
        }
    }
}
