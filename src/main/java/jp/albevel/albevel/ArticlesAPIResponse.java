/*
 * Holds one articles API result: an option string, a page of articles and a list of featured
 * articles.
 */
package jp.albevel.albevel;

import java.util.ArrayList;
import java.util.List;

import jp.albevel.model.Article;

public class ArticlesAPIResponse implements APIResponse {
	public String option;
	public List<Article> articles = new ArrayList<Article>();
	public List<Article> featured = new ArrayList<Article>();
}
