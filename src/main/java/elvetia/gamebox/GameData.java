/*
 * Plain data object describing a game: id, package, name, size, URLs, description, play count and
 * time figures. Every field has a setter and most have getters. getRemainingTime derives used time
 * subtracted from total time. toGameInfo copies a subset into the library's GameInfo.
 */
package elvetia.gamebox;

import com.yd.elvetia.gameboxlib.GameInfo;

import java.util.List;

@SuppressWarnings("unused")
public class GameData {

    /**
     * Text and URL fields are quoted and numbers are not, except gid, which is quoted too: gid 5
     * prints as gid='5'.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("GameInfo{");
        sb.append("gid='").append(gid).append('\'');
        sb.append(", pkgName='").append(pkgName).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", size=").append(size);
        sb.append(", iconUrl='").append(iconUrl).append('\'');
        sb.append(", bannerUrl='").append(bannerUrl).append('\'');
        sb.append(", desc='").append(desc).append('\'');
        sb.append(", downloadUrl='").append(downloadUrl).append('\'');
        // The list goes through its own toString; a null list prints as null.
        sb.append(", snapshotUrl=").append(snapshotUrls);
        sb.append(", playCount=").append(playCount);
        sb.append(", totalTime=").append(totalTime);
        sb.append(", usedTime=").append(usedTime);
        sb.append('}');
        return sb.toString();
    }

    public int getRemainingTime(){
        // Example: total 300 and used 120 give 180; the result goes negative if used exceeds
        // total.
        return totalTime - usedTime;
    }

    private int gid;
    private String pkgName;
    private String name;
    private int size;
    private String iconUrl;
    private String bannerUrl;
    private String desc;
    private String downloadUrl;
    private List<String> snapshotUrls;
    private int playCount;
    private int totalTime;
    private int usedTime;

    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setSnapshotUrls(List<String> snapshotUrls) {
        this.snapshotUrls = snapshotUrls;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public int getUsedTime() {
        return usedTime;
    }

    public void setUsedTime(int usedTime) {
        this.usedTime = usedTime;
    }

    public void setReserved(String s) {
    }

    /**
     * Builds a new GameInfo on each call; bannerUrl, desc and snapshotUrls are not copied.
     */
    public GameInfo toGameInfo() {
        GameInfo gameInfo = new GameInfo();
        gameInfo.gid = this.gid;
        gameInfo.downloadUrl = this.downloadUrl;
        gameInfo.name = this.name;
        gameInfo.pkgName = this.pkgName;
        gameInfo.iconUrl = this.iconUrl;
        gameInfo.playCount = this.playCount;
        gameInfo.totalTime = this.totalTime;
        gameInfo.usedTime = this.usedTime;
        gameInfo.size = this.size;
        return gameInfo;
    }
}
