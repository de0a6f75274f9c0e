/*
 * A plain holder pairing a notice's numeric post id with its title.
 */
package jp.albevel.model;

public class Notice {
    public int postId;
    public String title;
}
