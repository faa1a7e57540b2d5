/*
 * Carries one update's metadata between components as a Parcelable. writeToParcel writes the
 * eleven fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads them
 * back in that same order. Every field is private and only readable through getters, except
 * filePath, which setFilePath can change after the object is built.
 */
package updater;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An update as the update server describes it; Gson fills it from the server's JSON.
 */
public class UpdateInfo implements Parcelable {

    private String title;
    private String versionName;
    private int versionCode;
    private String size;
    private String releaseDate;
    private String description;
    private boolean mandatory;
    private String packageName;
    private String signature;
    private String downloadUrl;
    private String filePath;

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side only shifts every later value.
     */
    protected UpdateInfo(Parcel in) {
        title = in.readString();
        versionName = in.readString();
        versionCode = in.readInt();
        size = in.readString();
        releaseDate = in.readString();
        description = in.readString();
        // The boolean travels as one byte, and any nonzero byte reads as true.
        mandatory = in.readByte() != 0;
        packageName = in.readString();
        signature = in.readString();
        downloadUrl = in.readString();
        filePath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(versionName);
        dest.writeInt(versionCode);
        dest.writeString(size);
        dest.writeString(releaseDate);
        dest.writeString(description);
        // Writes true as 1 and false as 0, which the nonzero test in the constructor reads back.
        dest.writeByte((byte) (mandatory ? 1 : 0));
        dest.writeString(packageName);
        dest.writeString(signature);
        dest.writeString(downloadUrl);
        dest.writeString(filePath);
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no special content flags are reported.
        return 0;
    }

    /**
     * Lets Android rebuild an UpdateInfo from a Parcel, as when it arrives as an intent extra.
     */
    public static final Creator<UpdateInfo> CREATOR = new Creator<UpdateInfo>() {
        @Override
        public UpdateInfo createFromParcel(Parcel in) {
            return new UpdateInfo(in);
        }

        @Override
        public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getSize() {
        return size;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getDescription() {
        return description;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSignature() {
        return signature;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * The only setter, so filePath is the one value that can differ from what was parsed or
     * unparcelled.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

}
