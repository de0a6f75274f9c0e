/*
 * Extends the article with review details: rating, price, developer, trial flag, video id,
 * platforms and genre name. Its Parcel form is the base article's fields followed by these. That
 * is why super.writeToParcel and super(in) run first, and why the field order in both methods must
 * match.
 */
package jp.albevel.model;

import android.os.Parcel;

import java.util.List;

public class ReviewArticle extends Article {
    public String id;
    public String title;
    public double star;
    public int price;
    public String developer;
    public boolean hasTrial;
    public String youtubeId;
    public List<String> platforms;
    public String genreName;
    private boolean isFeatured;

    public ReviewArticle(String json) {
        super(json);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.id);
        dest.writeString(this.title);
        // star is written as a double and hasTrial as 1 or 0. The Parcel constructor reads them
        // back with readDouble and readInt == 1.
        dest.writeDouble(this.star);
        dest.writeInt(this.price);
        dest.writeString(this.developer);
        dest.writeInt(this.hasTrial ? 1 : 0);
        dest.writeString(this.youtubeId);
        dest.writeStringList(this.platforms);
        dest.writeString(this.genreName);
    }

    public ReviewArticle(Parcel in) {
        super(in);
        this.id = in.readString();
        this.title = in.readString();
        this.star = in.readDouble();
        this.price = in.readInt();
        this.developer = in.readString();
        this.hasTrial = in.readInt() == 1;
        this.youtubeId = in.readString();
        this.platforms = in.createStringArrayList();
        this.genreName = in.readString();
    }

    /**
     * This CREATOR rebuilds a ReviewArticle from a Parcel as a ReviewArticle, not as a plain
     * Article, so the review fields are read too.
     */
    public static final Creator<ReviewArticle> CREATOR = new Creator<ReviewArticle>() {
        public ReviewArticle createFromParcel(Parcel source) {
            return new ReviewArticle(source);
        }

        public ReviewArticle[] newArray(int size) {
            return new ReviewArticle[size];
        }
    };
}
