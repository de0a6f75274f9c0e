package jp.albevel.albevel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.albevel.model.Article;

/**
 * One page of a ranking and the period it covers; option is the ranking type asked for.
 */
public class RankingAPIResponse implements APIResponse {
	public String option;
	public List<Article> articles = new ArrayList<Article>();
	public Date startDate;
	public Date endDate;
}
