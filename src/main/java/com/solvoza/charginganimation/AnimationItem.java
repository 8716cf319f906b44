package com.solvoza.charginganimation;

/*
 * One animation of the catalogue that MyApplication.getAnimationUrls builds: the address of its
 * image, shown in the picker's grid and downloaded when chosen. The second constructor argument is
 * read by nothing.
 */
public class AnimationItem {

    private String url;

    public AnimationItem(String url, int type) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
