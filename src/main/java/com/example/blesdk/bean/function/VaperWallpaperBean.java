/*
 * Tracks a current wallpaper index, starting at 0, and a wallpaper total, starting at 9. Both
 * setters store any int, and nothing here keeps the index below the total.
 */
package com.example.blesdk.bean.function;

/**
 * 壁纸bean类
 */
public class VaperWallpaperBean {

    private int vaperWallpaperCurrentIndex;//当前index
    private int vaperWallpaperTotal = 9;//总共有多少壁纸
    public int getVaperWallpaperCurrentIndex() {
        return vaperWallpaperCurrentIndex;
    }

    public int getVaperWallpaperTotal() {
        return vaperWallpaperTotal;
    }

    public void setVaperWallpaperCurrentIndex(int vaperWallpaperCurrentIndex) {
        this.vaperWallpaperCurrentIndex = vaperWallpaperCurrentIndex;
    }

    public void setVaperWallpaperTotal(int vaperWallpaperTotal) {
        this.vaperWallpaperTotal = vaperWallpaperTotal;
    }
}
