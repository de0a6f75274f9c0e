/*
 * Builds the list rows for Article items. ReviewArticle items get a review layout with a star
 * image, price, platform chips and a trial marker. All other articles go through getArticleView,
 * which shows category and tag chips plus a date. Featured items of either kind get a banner image
 * scaled to the screen width, and the rest get a small icon through loadIcon. Both kinds of image
 * come from the ImageCache singleton; on a miss, an AsyncBitmapLoader runs, and its callback sets
 * the bitmap and stores it under the same URL so later rows hit the cache.
 */
package jp.albevel.albevel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;

import jp.albevel.model.Article;
import jp.albevel.model.ReviewArticle;
import jp.albevel.util.AsyncBitmapLoader;
import jp.albevel.util.ImageCache;

public class ArticleListAdapter extends ArrayAdapter<Article> {

	int resource;

	public ArticleListAdapter(Context context, int resource) {
		super(context, resource);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Display density turns the 19 dp label height into pixels, so density 3.0 gives 57 px.
		// Label padding and margins below are raw pixel values that are not scaled.
		final float scale = getContext().getResources().getDisplayMetrics().density;
		Article item = getItem(position);

		final View view;

		// Any item that is not a ReviewArticle goes to getArticleView. Each call inflates a new
		// row rather than filling convertView.
		if (!(item instanceof ReviewArticle)) {
			view = getArticleView(position, convertView, parent);
		} else {
			ReviewArticle review = (ReviewArticle) item;
			LayoutInflater inflater = LayoutInflater.from(getContext());
			if (review.isFeatured()) {
				view = inflater.inflate(R.layout.featured_item, parent, false);
				// The tag only records which layout was inflated; in this file it is read back
				// only by the log line below.
				view.setTag("featured");
			} else {
				view = inflater.inflate(R.layout.review_item, parent, false);
				view.setTag("default");
			}

			Log.d("Adapter", view.getTag().toString());

			// A rating shows the first image at or above it: 3.2 shows 3.5, and anything up to
			// 2.5, e.g. 2.0, shows the lowest image, 2.5.
			int starId;

			// Featured rows take the big star images and other rows the mid ones, with the same
			// thresholds in both.
			if (review.isFeatured()) {
				if (review.star <= 2.5) {
					starId = R.mipmap.star_25_big;
				} else if (review.star <= 3.0) {
					starId = R.mipmap.star_30_big;
				} else if (review.star <= 3.5) {
					starId = R.mipmap.star_35_big;
				} else if (review.star <= 4.0) {
					starId = R.mipmap.star_40_big;
				} else if (review.star <= 4.5) {
					starId = R.mipmap.star_45_big;
				} else {
					starId = R.mipmap.star_50_big;
				}
			} else {
				if (review.star <= 2.5) {
					starId = R.mipmap.star_25_mid;
				} else if (review.star <= 3.0) {
					starId = R.mipmap.star_30_mid;
				} else if (review.star <= 3.5) {
					starId = R.mipmap.star_35_mid;
				} else if (review.star <= 4.0) {
					starId = R.mipmap.star_40_mid;
				} else if (review.star <= 4.5) {
					starId = R.mipmap.star_45_mid;
				} else {
					starId = R.mipmap.star_50_mid;
				}
			}

			ImageView star = (ImageView) view.findViewById(R.id.star);
			star.setImageBitmap(
					BitmapFactory.decodeResource(getContext().getResources(), starId));

			// The banner keeps a 375:160 width-to-height ratio at full screen width. A 1080 px
			// wide screen gives ratio 2.88 and h = 460, since 460.8 is truncated.
			if (review.isFeatured()) {
				final int w = getContext().getResources().getDisplayMetrics().widthPixels;
				float ratio = w / 375.0f;
				final int h = (int) (160.0f * ratio);
				Log.d("Adapter", w + " - " + h);

				final FrameLayout imagebase = (FrameLayout) view.findViewById(R.id.imagebase);
				final ImageView image = (ImageView) view.findViewById(R.id.image);
				// Min, max and layout params on the image, plus layout params on its container,
				// pin the banner area to w by h. imagebase gets LinearLayout params, so its parent
				// in featured_item has to be a LinearLayout.
				image.setMinimumHeight(h);
				image.setMaxHeight(h);
				image.setMaxWidth(w);
				image.setMinimumWidth(w);
				image.setLayoutParams(new FrameLayout.LayoutParams(w, h));
				imagebase.setLayoutParams(new LinearLayout.LayoutParams(w, h));

				final ImageCache cache = ImageCache.getInstance();

				// A cache hit shows the bitmap at once. On a miss the image is blanked first and
				// filled only if the loader returns a non-null bitmap. A null result is not
				// cached, so the next getView for this row tries again.
				Bitmap bmp = cache.get(review.imageUrl);
				if (bmp != null) {
					image.setImageBitmap(bmp);
					Log.d("Adapter", "from cache -> " + review.imageUrl);
				} else {
					image.setImageBitmap(null);

					AsyncBitmapLoader loader = new AsyncBitmapLoader(
							new AsyncBitmapLoader.AsyncCallback() {
								@Override
								public void preExecute() {
								}

								@Override
								public void postExecute(Bitmap result) {
									if (result != null) {
										image.setImageBitmap(result);

										// キャッシュに登録
										cache.put(review.imageUrl, result);
									}
								}

								@Override
								public void progressUpdate(int progress) {
								}

								@Override
								public void cancel() {

								}
							});
					loader.execute(review.imageUrl);


					Log.d("Adapter", "from http -> " + review.imageUrl);
				}

			} else {
				// Non-featured reviews show a small icon in place of the banner.
				loadIcon(view, review);
			}

			Log.d("Adapter", "title->" + review.title);
			TextView postTitle = (TextView) view.findViewById(R.id.post_title);
			postTitle.setText(review.postTitle);

			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(review.title);

			TextView price = (TextView) view.findViewById(R.id.price);
			// The price uses the default locale's digit grouping, so 12800 becomes 12,800 in an
			// English locale, and the yen string is appended.
			NumberFormat format = NumberFormat.getInstance();
			price.setText(format.format(review.price) + getContext().getString(R.string.yen));

			if (!review.isFeatured()) {
				TextView date = (TextView) view.findViewById(R.id.date);
				// Only non-featured review rows fill a date. The pattern gives month and day, then
				// hour and minute.
				date.setText(DateFormat.format("M月d日 kk:mm", review.postDate));
			}

			if (!review.isFeatured()) {
				LinearLayout top = (LinearLayout) view.findViewById(R.id.top);
				// Clearing first drops whatever the layout put in top. The row then holds, in
				// order, the genre chip, each platform in list order, and the trial chip when
				// hasTrial is set.
				top.removeAllViews();

				TextView genre = createTagView(scale, review.genreName, R.drawable.genre_label_shape,
						R.color.colorPrimary);
				top.addView(genre);

				for (String platform : review.platforms) {
					TextView ptext = new TextView(getContext());
					ptext.setText(platform);
					ptext.setGravity(Gravity.CENTER);
					ptext.setHeight((int) (19 * scale));
					ptext.setBackgroundResource(R.drawable.pf_label_shape);
					ptext.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_text));
					ptext.setPadding(12, 0, 12, 0);
					LinearLayout.LayoutParams llp =
							new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
					// A 15 px left margin spaces each chip from the one before it; the genre chip
					// from createTagView has no margin.
					llp.setMargins(15, 0, 0, 0);
					ptext.setLayoutParams(llp);
					ptext.setTextSize(12);
					top.addView(ptext);
				}

				if (review.hasTrial) {
					TextView trial = new TextView(getContext());
					trial.setText(getContext().getString(R.string.trial));
					trial.setGravity(Gravity.CENTER);
					trial.setHeight((int) (19 * scale));
					trial.setBackgroundResource(R.drawable.trial_label_shape);
					trial.setTextColor(
							ContextCompat.getColor(getContext(), R.color.label_trial_text));
					trial.setPadding(12, 0, 12, 0);
					LinearLayout.LayoutParams llp =
							new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
					llp.setMargins(15, 0, 0, 0);
					trial.setLayoutParams(llp);
					trial.setTextSize(12);
					top.addView(trial);
				}

			} else {
				LinearLayout bottom = (LinearLayout) view.findViewById(R.id.bottom);
				// bottom is not cleared here, and each chip is inserted at index 0, ahead of the
				// layout's own children. Platforms [A, B] followed by the genre therefore end up
				// as genre, B, A.
				for (String platform : review.platforms) {
					TextView ptext = new TextView(getContext());
					ptext.setText(platform);
					ptext.setGravity(Gravity.CENTER);
					ptext.setHeight((int) (19 * scale));
					ptext.setBackgroundResource(R.drawable.pf_label_shape);
					ptext.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_text));
					ptext.setPadding(12, 0, 12, 0);
					LinearLayout.LayoutParams llp =
							new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
					llp.setMargins(0, 0, 15, 0);
					ptext.setLayoutParams(llp);
					ptext.setTextSize(12);
					bottom.addView(ptext, 0);
				}

				TextView genre = new TextView(getContext());
				genre.setText(review.genreName);
				genre.setGravity(Gravity.CENTER);
				genre.setHeight((int) (19 * scale));
				genre.setBackgroundResource(R.drawable.genre_label_shape);
				genre.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
				genre.setPadding(12, 0, 12, 0);
				LinearLayout.LayoutParams llp =
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
				llp.setMargins(0, 0, 15, 0);
				genre.setLayoutParams(llp);
				genre.setTextSize(12);
				bottom.addView(genre, 0);

				// INVISIBLE rather than GONE keeps the trial image's space, so the other views in
				// the row keep their positions.
				if (!review.hasTrial) {
					ImageView trial = (ImageView) view.findViewById(R.id.trial_image);
					trial.setVisibility(View.INVISIBLE);
				}
			}
		}
		return view;
	}

	/**
	 * Builds a chip 19 dp high with 12 px horizontal padding and 12 sp text, but sets no layout
	 * params. addView then gives it the parent's default params, so it has no margin.
	 */
	@NonNull
	protected TextView createTagView(float scale, String label, int res, int colorRes) {
		TextView genre = new TextView(getContext());
		genre.setText(label);
		genre.setGravity(Gravity.CENTER);
		genre.setHeight((int) (19 * scale));
		genre.setBackgroundResource(res);
		genre.setTextColor(ContextCompat.getColor(getContext(), colorRes));
		genre.setPadding(12, 0, 12, 0);
		genre.setTextSize(12);
		return genre;
	}

	/**
	 * Plain articles follow the same scheme as the review branch of getView: article_item or
	 * featured_item, then a banner or an icon, then category and tag chips. Here the date is a
	 * TextView built in code instead of a layout field.
	 */
	private View getArticleView(int position, View convertView, ViewGroup parent) {

		final float scale = getContext().getResources().getDisplayMetrics().density;
		Article item = getItem(position);

		final View view;

		LayoutInflater inflater = LayoutInflater.from(getContext());
		if (item.isFeatured()) {
			view = inflater.inflate(R.layout.featured_item, parent, false);
			view.setTag("featured");
		} else {
			view = inflater.inflate(R.layout.article_item, parent, false);
			view.setTag("default");
		}

		if (item.isFeatured()) {
			final int w = getContext().getResources().getDisplayMetrics().widthPixels;
			float ratio = w / 375.0f;
			final int h = (int) (160.0f * ratio);

			final FrameLayout imagebase = (FrameLayout) view.findViewById(R.id.imagebase);
			final ImageView image = (ImageView) view.findViewById(R.id.image);
			image.setMinimumHeight(h);
			image.setMaxHeight(h);
			image.setMaxWidth(w);
			image.setMinimumWidth(w);
			image.setLayoutParams(new FrameLayout.LayoutParams(w, h));
			imagebase.setLayoutParams(new LinearLayout.LayoutParams(w, h));

			final ImageCache cache = ImageCache.getInstance();

			Bitmap bmp = cache.get(item.imageUrl);
			if (bmp != null) {
				image.setImageBitmap(bmp);
				Log.d("Adapter", "from cache -> " + item.imageUrl);
			} else {
				image.setImageBitmap(null);

				AsyncBitmapLoader loader = new AsyncBitmapLoader(
						new AsyncBitmapLoader.AsyncCallback() {
							@Override
							public void preExecute() {
							}

							@Override
							public void postExecute(Bitmap result) {
								if (result != null) {
									image.setImageBitmap(result);

									// キャッシュに登録
									cache.put(item.imageUrl, result);
								}
							}

							@Override
							public void progressUpdate(int progress) {
							}

							@Override
							public void cancel() {

							}
						});
				loader.execute(item.imageUrl);
				Log.d("Adapter", "from http -> " + item.imageUrl);
			}
		} else {
			loadIcon(view, item);
		}


		TextView postTitle = (TextView) view.findViewById(R.id.post_title);
		postTitle.setText(item.postTitle);

		// The date view is built before its row is known. It goes into top at 12 sp after the
		// tags, or into bottom at 14 sp.
		TextView date = new TextView(getContext());
		date.setText(DateFormat.format("M月d日 kk:mm", item.postDate));
		date.setTextColor(ContextCompat.getColor(getContext(), R.color.label_text));

		if (!item.isFeatured()) {
			LinearLayout top = (LinearLayout) view.findViewById(R.id.top);
			top.removeAllViews();

			TextView genre = createTagView(scale, item.category, R.drawable.genre_label_shape,
					R.color.colorPrimary);
			top.addView(genre);

			for (String tag : item.tags) {
				TextView ptext = new TextView(getContext());
				ptext.setText(tag);
				ptext.setGravity(Gravity.CENTER);
				ptext.setHeight((int) (19 * scale));
				ptext.setBackgroundResource(R.drawable.pf_label_shape);
				ptext.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_text));
				ptext.setPadding(12, 0, 12, 0);
				LinearLayout.LayoutParams llp =
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
				llp.setMargins(15, 0, 0, 0);
				ptext.setLayoutParams(llp);
				ptext.setTextSize(12);
				top.addView(ptext);
			}

			date.setTextSize(12);
			LinearLayout.LayoutParams llpd =
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
			llpd.setMargins(15, 0, 0, 0);
			date.setLayoutParams(llpd);
			top.addView(date);

		} else {
			LinearLayout bottom = (LinearLayout) view.findViewById(R.id.bottom);
			// bottom is cleared first and the date is added before each chip is inserted at index
			// 0. With tags [a, b] the final order is category, b, a, date.
			bottom.removeAllViews();

			date.setTextSize(14);
			LinearLayout.LayoutParams llpd =
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
			llpd.setMargins(0, 0, 15, 0);
			date.setLayoutParams(llpd);
			bottom.addView(date);

			for (String tag : item.tags) {
				TextView ptext = new TextView(getContext());
				ptext.setText(tag);
				ptext.setGravity(Gravity.CENTER);
				ptext.setHeight((int) (19 * scale));
				ptext.setBackgroundResource(R.drawable.pf_label_shape);
				ptext.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_text));
				ptext.setPadding(12, 0, 12, 0);
				LinearLayout.LayoutParams llp =
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
				llp.setMargins(0, 0, 15, 0);
				ptext.setLayoutParams(llp);
				ptext.setTextSize(12);
				bottom.addView(ptext, 0);
			}

			TextView genre = new TextView(getContext());
			genre.setText(item.category);
			genre.setGravity(Gravity.CENTER);
			genre.setHeight((int) (19 * scale));
			genre.setBackgroundResource(R.drawable.genre_label_shape);
			genre.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
			genre.setPadding(12, 0, 12, 0);
			LinearLayout.LayoutParams llp =
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(0, 0, 15, 0);
			genre.setLayoutParams(llp);
			genre.setTextSize(12);
			bottom.addView(genre, 0);

		}
		return view;
	}

	/**
	 * Fills R.id.icon from iconUrl with the same cache-then-async scheme as the banner. It is
	 * called only for non-featured rows, whose layouts hold that icon view.
	 */
	protected void loadIcon(final View view, final Article item) {
		final ImageView icon = (ImageView) view.findViewById(R.id.icon);
		final ImageCache cache = ImageCache.getInstance();
		Bitmap bmp = cache.get(item.iconUrl);
		if (bmp != null) {
			icon.setImageBitmap(bmp);
			Log.d("Adapter", "from cache -> " + item.iconUrl);
		} else {
			icon.setImageBitmap(null);

			AsyncBitmapLoader loader = new AsyncBitmapLoader(
					new AsyncBitmapLoader.AsyncCallback() {
						@Override
						public void preExecute() {
						}

						@Override
						public void postExecute(Bitmap result) {
							if (result != null) {
								icon.setImageBitmap(result);

								// キャッシュに登録
								cache.put(item.iconUrl, result);
							}
						}

						@Override
						public void progressUpdate(int progress) {
						}

						@Override
						public void cancel() {

						}
					});
			loader.execute(item.iconUrl);


			Log.d("Adapter", "from http -> " + item.iconUrl);
		}
	}

	/**
	 * Returns a new list of the adapter's items in display order; later adapter changes do not
	 * alter it. The list fragment uses it to skip articles already shown.
	 */
	public ArrayList<Article> getItemList() {
		int size = getCount();
		ArrayList<Article> itemList = new ArrayList<Article>(size);
		for (int index = 0; index < size; index++) {
			itemList.add(getItem(index));
		}
		return itemList;
	}

	public void addAll(ArrayList<Article> parcelableArrayList) {
		super.addAll(parcelableArrayList);
	}

	@Override
	public void add(Article item) {
		super.add(item);
	}

	/**
	 * Positions outside 0..getCount()-1 are ignored instead of throwing. The item is removed by
	 * value, so with equal duplicates the first equal item is removed, which may not be the one at
	 * position.
	 */
	public void remove(int position) {
		if (position >= 0 && position < getCount()) {
			remove(getItem(position));
		}
	}
}
