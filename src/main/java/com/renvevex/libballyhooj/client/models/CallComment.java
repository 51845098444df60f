/*
 * Holds one comment on a past call, with its author's display name, avatar URL and timestamp, all
 * set once in the constructor and exposed through getters.
 */
package com.renvevex.libballyhooj.client.models;

import java.util.Date;

/**
 * One comment on a past call. Comments sort by time, oldest first.
 */
public class CallComment implements Comparable<CallComment> {

    private final String comment;
    private final String authorName;
    private final String authorAvatarUrl;
    private final Date time;

    public CallComment(String comment, String authorName, String authorAvatarUrl, Date time) {
        this.comment = comment;
        this.authorName = authorName;
        this.authorAvatarUrl = authorAvatarUrl;
        this.time = time;
    }

    public String getComment() {
        return comment;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getAuthorAvatarUrl() {
        return authorAvatarUrl;
    }

    public Date getTime() {
        return time;
    }

    @Override
    public int compareTo(CallComment other) {
        // Orders by time only. A null time on either side throws NullPointerException, and two
        // comments with equal times compare as 0 whatever their text.
        return time.compareTo(other.time);
    }
}
