/*
 * Holds two Lesson lists, reclist and livelist, with plain getters and setters that store and
 * return the same list objects.
 */
package com.lorbelix.lorbelix_android.models;

import java.util.List;

public class Recommendation {
    List<Lesson> reclist;
    List<Lesson> livelist;

    public List<Lesson> getReclist() {
        return reclist;
    }

    public void setReclist(List<Lesson> reclist) {
        this.reclist = reclist;
    }

    public List<Lesson> getLivelist() {
        return livelist;
    }

    public void setLivelist(List<Lesson> livelist) {
        this.livelist = livelist;
    }
}
