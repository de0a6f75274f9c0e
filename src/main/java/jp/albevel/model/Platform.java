/*
 * A plain holder pairing a platform's numeric id with its name.
 */
package jp.albevel.model;

public class Platform {
    public int id;
    public String name;
}
