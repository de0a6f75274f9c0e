/*
 * A plain holder for a genre's name, icon file, slug and count.
 */
package jp.albevel.model;

public class Genre {
    public String name;
    public String iconFile;
    public String slug;
    public int count;
}
