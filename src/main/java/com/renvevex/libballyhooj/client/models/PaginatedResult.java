package com.renvevex.libballyhooj.client.models;

import java.util.List;

/**
 * One page of a search: its entries (Group or BriefContact) and the paging figures the server
 * reports. Pages are numbered from 1.
 */
public class PaginatedResult<T> {

    private final List<T> entries;
    private final int page;
    private final int pageSize;
    private final int totalPages;
    private final int totalEntries;

    public PaginatedResult(List<T> entries, int page, int pageSize, int totalPages, int totalEntries) {
        this.entries = entries;
        this.page = page;
        this.pageSize = pageSize;
        this.totalPages = totalPages;
        this.totalEntries = totalEntries;
    }

    public List<T> getEntries() {
        return entries;
    }

    public int getTotalEntries() {
        return totalEntries;
    }
}
