/*
 * A plain holder for a tab's key, label, type and parameter strings.
 */
package jp.albevel.model;

public class Tab {
    public String key;
    public String label;
    public String type;
    public String param;
}
