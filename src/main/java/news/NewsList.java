/*
 * Global news entries that MainActivity renders in order. The list outlives activities, so tests
 * clear it.
 */
package news;

import model.NewsItem;

import java.util.ArrayList;
import java.util.List;

public class NewsList {

    public static List<NewsItem> items = new ArrayList<>();
}
