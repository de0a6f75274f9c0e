/*
 * Holds the boot API result: tabs, a list of genre lists, platforms and notices. Each list starts
 * out empty.
 */
package jp.albevel.albevel;

import java.util.ArrayList;
import java.util.List;

import jp.albevel.model.Genre;
import jp.albevel.model.Notice;
import jp.albevel.model.Platform;
import jp.albevel.model.Tab;

public class BootAPIResponse implements APIResponse {
	public List<Tab> tabs = new ArrayList<Tab>();
	public List<List<Genre>> genres = new ArrayList<List<Genre>>();
	public List<Platform> platforms = new ArrayList<Platform>();
	public List<Notice> notices = new ArrayList<Notice>();
}
