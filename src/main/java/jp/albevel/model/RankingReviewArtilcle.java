/*
 * Adds an arrow string to a review article. Its Parcel form is the review fields followed by
 * arrow, which is written last and read last.
 */
package jp.albevel.model;

import android.os.Parcel;

public class RankingReviewArtilcle extends ReviewArticle {
    public String arrow;

    public RankingReviewArtilcle(String json) {
        super(json);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(arrow);
    }

    public RankingReviewArtilcle(Parcel in) {
        super(in);
        this.arrow = in.readString();
    }

    /**
     * This separate CREATOR rebuilds the object as this subclass, so arrow is read back from the
     * Parcel as well.
     */
    public static final Creator<RankingReviewArtilcle> CREATOR = new Creator<RankingReviewArtilcle>() {
        @Override
        public RankingReviewArtilcle createFromParcel(Parcel in) {
            return new RankingReviewArtilcle(in);
        }

        @Override
        public RankingReviewArtilcle[] newArray(int size) {
            return new RankingReviewArtilcle[size];
        }
    };
}
