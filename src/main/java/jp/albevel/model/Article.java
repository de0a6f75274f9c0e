/*
 * Holds one post's display fields together with the raw JSON it was built from, and lets the post
 * pass between Android components as a Parcel. The Parcel constructor reads the fields in exactly
 * the order writeToParcel writes them, and subclasses append their own fields after these.
 * Equality and hashing depend on postId alone.
 */
package jp.albevel.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

import jp.albevel.albevel.LocalData;

public class Article implements Parcelable {
    public String postId;
    public Date postDate;
    public String category;
    public String postTitle;
    public String imageUrl;
    public String iconUrl;
    public List<String> tags;
    private boolean isFeatured = false;
    /**
     * Used only for the JSON cache. It is not written to the Parcel, so a copy rebuilt from a
     * Parcel returns null from getJson.
     */
    private String json;

    public Article(String json) {
        this.json = json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.postId);
        // The Date travels as epoch milliseconds, and the featured flag travels as 1 or 0, to
        // match readLong and readInt == 1 in the Parcel constructor.
        dest.writeLong(this.postDate.getTime());
        dest.writeString(this.postTitle);
        dest.writeString(this.iconUrl);
        dest.writeString(category);
        dest.writeString(imageUrl);
        dest.writeInt(isFeatured ? 1 : 0);
        dest.writeStringList(this.tags);
    }

    public Article(Parcel in) {
        this.postId = in.readString();
        this.postDate = new Date(in.readLong());
        this.postTitle = in.readString();
        this.iconUrl = in.readString();
        this.category = in.readString();
        this.imageUrl = in.readString();
        this.isFeatured = in.readInt() == 1;
        this.tags = in.createStringArrayList();
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Article)) return false;

        Article article = (Article) o;

        // Only postId decides equality, and two articles with null ids count as equal. hashCode
        // uses the same field, so the two stay consistent in hash collections.
        if (postId != null ? !postId.equals(article.postId) : article.postId != null) return false;

        return true;
    }

    public int hashCode() {
        return postId != null ? postId.hashCode() : 0;
    }

    public boolean isFeatured() {
        return isFeatured;
    }

    public void setFeatured(boolean featured) {
        isFeatured = featured;
    }

    public String getURL() {
        // For example, postId 123 gives the API host followed by /123.
        return LocalData.baseAPIHost() + "/" + postId;
    }

    public String getJson() {
        return json;
    }

    public static final Creator<Article> CREATOR = new Creator<Article>() {
        public Article createFromParcel(Parcel source) {
            return new Article(source);
        }

        public Article[] newArray(int size) {
            return new Article[size];
        }
    };
}
