/*
 * Feeds the paging library one flat list of Callables in which groups come first and contacts
 * follow. Position p is group p when p < totalGroups, and contact p - totalGroups otherwise.
 * Subclasses supply the group and contact requests as promises. loadInitial runs the group
 * request, then a contact request, and blocks on a latch until both settle, recording both totals
 * so placeholders can be sized. loadRange uses the recorded totalGroups to decide whether a range
 * starts among groups or contacts, and each response is sliced by getListFromResults.
 */
package com.renvevex.lime.contactdata;

import androidx.annotation.NonNull;
import androidx.paging.PositionalDataSource;

import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.models.HLPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.jdeferred2.DoneCallback;
import org.jdeferred2.Promise;

import timber.log.Timber;

public abstract class CallableDataSource extends PositionalDataSource<Callable> {

    /**
     * Group count from the latest group response; it is the list position where contacts begin, so
     * loadRange relies on loadInitial having set it first.
     */
    protected int totalGroups;
    /**
     * Contact count from the latest contact response; loadInitial adds it to totalGroups to size
     * the whole list.
     */
    protected int totalContacts;
    /**
     * Fixed for this source's life; a new search needs a new source from the factory.
     */
    protected final String searchTerm;

    public CallableDataSource(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    @Override
    public void loadInitial(@NonNull final LoadInitialParams params, @NonNull final LoadInitialCallback<Callable> callback) {
        // Every success and failure callback below counts this down once, so the await returns
        // after either outcome of the nested requests.
        final CountDownLatch loadingLatch = new CountDownLatch(1);
        final List<Callable> callables = new ArrayList<>();

        final CorrectedPageInfo groupInfo = new CorrectedPageInfo(0, params.pageSize);

        getGroupDeferred(searchTerm, groupInfo)
            .then((DoneCallback<PaginatedResult>) pr -> {
                    Timber.d(">>>> 1");
                    totalGroups = pr.getTotalEntries();
                    if (pr.getEntries().size() > 0) {
                        // we have some groups to put at the top so add 'em
                        callables.addAll(getListFromResults(pr, groupInfo, params.pageSize));
                    }

                    // Fewer groups than a page, so the rest is filled with contacts: with
                    // totalGroups 3 and pageSize 50, contactStart is max(-3, 0) = 0 and limit is 0
                    // - 3 + 50 - 0 = 47.
                    if (pr.getEntries().size() < params.pageSize) {
                        // we need some contacts
                        int contactStart = Math.max(0 - totalGroups, 0);
                        int limit = 0 - totalGroups + params.pageSize - contactStart;
                        final CorrectedPageInfo contactInfo = new CorrectedPageInfo(contactStart, limit);
                        getContactDeferred(searchTerm, contactInfo)
                            .done(pr1 -> {
                                totalContacts = pr1.getTotalEntries();
                                // Takes only as many contacts as the page still has room for, 50 -
                                // 3 = 47 in the example above.
                                callables.addAll(getListFromResults(pr1, contactInfo, params.pageSize - callables.size()));
                                loadingLatch.countDown();
                            })
                            .fail(e -> {
                                Timber.e(e, "error getting contacts");
                                loadingLatch.countDown();
                            });
                    } else {
                        // The page is full of groups; the contact request only supplies the total.
                        final CorrectedPageInfo contactInfo = new CorrectedPageInfo(0, params.pageSize);
                        getContactDeferred(searchTerm, contactInfo)
                            .done(pr1 -> {
                                totalContacts = pr1.getTotalEntries();
                                loadingLatch.countDown();
                            })
                            .fail(e -> {
                                Timber.e(e, "error getting contacts");
                                loadingLatch.countDown();
                            });
                    }
                },
                error -> {
                    Timber.e(error,"error getting contacts");
                    loadingLatch.countDown();
                });

        try {
            // Waits for the nested requests to settle, so the totals and the list read below are
            // final.
            loadingLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // With both totals zero, the else branch reports what was gathered with a count of 0.
        if (totalContacts + totalGroups != 0) {
            try {
                // The list is capped at pageSize and the count is groups plus contacts; onResult
                // throws IllegalArgumentException when list and count don't fit together, which is
                // logged here instead of propagated.
                callback.onResult(callables.subList(0, Math.min(params.pageSize, callables.size())),
                    0,
                totalContacts + totalGroups
                );
            } catch (IllegalArgumentException e) {
                Timber.e(e, "error getting initial data. Probably because of GAL-1666");
            }
        } else {
            callback.onResult(callables, 0, 0);
        }

    }

    @Override
    public void loadRange(@NonNull final LoadRangeParams params, @NonNull final LoadRangeCallback<Callable> callback) {
        final List<Callable> callables = new ArrayList<>();


        // check which set we are loading from, we call this a 'hit'. If we hit contacts then, we get our
        // offset into the set by subtracting the index of contacts (totalGroups) from
        // the params.startPosition
        if (params.startPosition >= totalGroups) {
            // Contact offset is the position minus the group count: with totalGroups 3 and
            // startPosition 50, contacts are read from index 47.
            final CorrectedPageInfo info = new CorrectedPageInfo(params.startPosition - totalGroups,
                params.loadSize);
            getContactDeferred(searchTerm, info)
                .then((DoneCallback<PaginatedResult>)pr -> {
                    callables.addAll(getListFromResults(pr, info, params.loadSize));
                    // Success and failure both call onResult, failure with an empty list, so the
                    // range request is answered either way.
                    callback.onResult(callables);
                }, e -> callback.onResult(callables));
        } else {
            final CorrectedPageInfo info = new CorrectedPageInfo(params.startPosition, params.loadSize);
            getGroupDeferred(searchTerm, info)
                .then(pr -> {
                    // Refreshes the group/contact boundary from this response.
                    totalGroups = pr.getTotalEntries();
                    if (pr.getEntries().size() > 0) {
                        // we have some groups to put at the top so add 'em
                        callables.addAll(getListFromResults(pr, info, params.loadSize));
                    }

                    if (pr.getEntries().size() < params.loadSize) {
                        // we need some contacts
                        int contactStart = Math.max(params.startPosition - totalGroups, 0);
                        int limit = params.startPosition - totalGroups + params.loadSize - contactStart;
                        final CorrectedPageInfo contactInfo = new CorrectedPageInfo(contactStart, limit);
                        getContactDeferred(searchTerm, contactInfo)
                            .done(pr1 -> {
                                totalContacts = pr1.getTotalEntries();
                                callables.addAll(getListFromResults(pr1, contactInfo, params.loadSize - callables.size()));
                                // On the contact failure path the groups gathered so far are
                                // delivered instead, so each path calls onResult once.
                                callback.onResult(callables);
                        })
                            .fail(e -> callback.onResult(callables));
                    } else {
                        callback.onResult(callables);
                    }
                }, new Errback() {
                    @Override
                    public Object eb(Throwable throwable) throws Exception {
                        Timber.e(throwable, "favs error");
                        callback.onResult(callables);
                        return false;
                    }
                });
        }
    }

    /**
     * Returns the group page for a search; a subclass without groups can return getDummyGroups().
     */
    abstract public Promise<PaginatedResult, Throwable, Void> getGroupDeferred(String searchTerm, CorrectedPageInfo info);

    /**
     * Returns the contact page; its total becomes totalContacts.
     */
    abstract public Promise<PaginatedResult, Throwable, Void> getContactDeferred(String searchTerm, CorrectedPageInfo info);

    // should we even check the group permissions?
    boolean shouldCheckGroups() {
        // True only for a user in an enterprise who also holds the call_rollover permission.
        return HLClient.getInstance().getCurrentUser().inEnterprise() &&
            HLPermissions.check("call_rollover");
    }

    /**
     * Resolves to a result with an empty entry list, so the group stage adds no rows and contacts
     * fill the page.
     */
    Promise<PaginatedResult, Throwable, Void> getDummyGroups() {
        Promise<PaginatedResult, Throwable, Void> results = HLClient.getInstance().runBlock(() ->
                new PaginatedResult<>(
                        new ArrayList<>(), 1, 0, 0, 0
                )
        );

        // A failure is rethrown from the errback as an Exception.
        results.fail(new Errback() {
            @Override
            public Object eb(Throwable e) throws Exception {
                throw (Exception) e;
            }
        });

        return results;
    }

    /**
     * Subclass flag telling whether this list includes groups.
     */
    abstract public boolean showsGroups();

    /**
     * Slices entries from info.getOffset() for up to count items, capped at the response size:
     * offset 5 and count 50 over 20 entries yield indexes 5 to 19.
     */
    private List<Callable> getListFromResults(PaginatedResult results, CorrectedPageInfo info, int count) {
        return results.getEntries().subList(
            info.getOffset(),
            Math.min(info.getOffset() + count, results.getEntries().size())
        );
    }
}
