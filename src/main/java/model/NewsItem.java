/*
 * One news entry: an image address and the title MainActivity shows.
 */
package model;

public class NewsItem {

    public String image;
    public String name;
}
