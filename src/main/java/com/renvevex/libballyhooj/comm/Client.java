/*
 * Bridges a remote connection to local code in both directions. Outgoing requests become Deferreds
 * built by RemoteCommand, each with an errback that logs the failure. Incoming requests from
 * RclMiddleMan are mapped to a local method name, invoked on the Android main thread through
 * Signal, and their outcome is put on the queue the middleman supplied. One cached thread pool
 * backs both RemoteCommand and FnCommand, and FnCommand serves connect, runBlock and raiseError.
 * stop closes the middleman and then shuts that pool down, so afterwards neither command has an
 * executor that takes new tasks.
 */
package com.renvevex.libballyhooj.comm;

import android.os.Handler;
import android.os.Looper;

import com.renvevex.libballyhooj.Signal;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.deferred.FnCommand;
import com.renvevex.libballyhooj.deferred.RemoteCommand;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.exceptions.ExceptionMarshaller;
import com.renvevex.libballyhooj.exceptions.SignalException;

import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class Client implements
        RclMiddleMan.RequestCallback
{
    //region objects
    protected static final int TIMEOUT_SHORT = 10;
    protected static final int TIMEOUT_LONG = 100;
    /**
     * Used to move incoming request handling onto the main looper thread.
     */
    protected Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by both commands below; field initializers run before the constructor body, so both
     * exist before the middleman is created.
     */
    private ExecutorService mExecutor = Executors.newCachedThreadPool();
    protected FnCommand mFnCommand = new FnCommand<>(mExecutor);
    protected RemoteCommand mRemoteCommand = new RemoteCommand(mExecutor);
    protected RclMiddleMan mRclMiddleMan;
    protected ConnectionConfiguration connectionConfiguration;
    //endregion

    //region constructor
    public Client(ConnectionConfiguration connectionConfiguration)
    {
        // The client passes itself as the RequestCallback, so the middleman calls processRequest
        // and the connection hooks back on this object.
        mRclMiddleMan = new RclMiddleMan(this, connectionConfiguration);
        this.connectionConfiguration = connectionConfiguration;
    }
    //endregion

    public void stop()
    {
        // The middleman is closed before the executor shuts down.
        closeRcl(mRclMiddleMan);
        mExecutor.shutdown();
    }

    protected void closeRcl(final RclMiddleMan rcl)
    {
        if (rcl != null)
        {
            try
            {
                // Closing on the main thread would make that thread wait on the close, so the work
                // is handed to another thread in that case.
                if (Looper.getMainLooper() != null &&
                        Looper.getMainLooper().getThread() == Thread.currentThread())
                {
                    Timber.d("Close the rcl in a background thread: %s", rcl);

                    // A one-shot Timer with zero delay runs the close on the timer's own thread;
                    // cancelling it in finally ends that thread whether the close succeeds or
                    // throws.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                rcl.closeRcl();
                            }
                            catch (Exception e1)
                            {
                                Timber.w(e1, "Failed to close the rcl: %s", rcl);
                            }
                            finally
                            {
                                timer.cancel();
                            }
                        }
                    }, 0);
                }
                else
                {
                    rcl.closeRcl();
                }
            }
            catch (Exception e)
            {
                // Close failures are only logged, so stop always goes on to shut down the
                // executor.
                Timber.w(e, "Failed to close the rcl: %s", rcl);
            }
        }
    }

    //region methods
    protected Deferred doRemoteMethod(Request request)
    {
        return doRemoteMethod(request, TIMEOUT_SHORT, "Error happened in doRemoteMethod");
    }

    protected Deferred doRemoteMethod(Request request, String errorMessage)
    {
        return doRemoteMethod(request, TIMEOUT_SHORT, errorMessage);
    }

    protected Deferred doRemoteMethod(Request request, Integer timeout)
    {
        return doRemoteMethod(request, timeout, "Error happened in doRemoteMethod");
    }

    /**
     * All overloads end here; the shorter ones fill in TIMEOUT_SHORT and a generic error message.
     */
    protected Deferred doRemoteMethod(Request request, Integer timeout, String message)
    {
        Deferred d =  mRemoteCommand.build(mRclMiddleMan, request, timeout);
        // The errback logs the message and, for BallyhooException, its error code, then returns
        // the exception unchanged.
        d.addErrback(getDefaultErrback(message));
        return d;
    }
    //endregion

    //region calls from RclMiddleMan
    @Override
    public void processRequest(Request request, final BlockingQueue<Object> queue)
    {
        // For example, method "get_user_info" maps to "remoteGetUserInfo".
        final String remoteName = getRemoteMethodName(request.getMethod());
        Object[] p = request.getParams();
        // The request itself is prepended as the first argument; with two params, args is
        // {request, p0, p1}, length 3.
        Object[] args = new Object[p.length + 1];
        args[0] = request;
        System.arraycopy(p, 0, args, 1, p.length);
        Timber.d("Trying to call local function : " + remoteName + " with args " + Arrays.toString(args) + " (" + args.length + ")");
        try
        {
            final Signal signal = new Signal(this, remoteName, args);
            // The local method runs on the main thread, while this method returns at once; the
            // result reaches the caller only through the queue.
            mMainHandler.post(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        Object result = signal.invoke();
                        // A Deferred result is not put on the queue directly; its callback or
                        // errback puts the settled value there later.
                        if (result instanceof Deferred)
                        {
                            ((Deferred)result).addBlocks(
                                ret ->
                                {
                                    try
                                    {
                                        queue.put(ret);
                                    }
                                    catch (InterruptedException e)
                                    {
                                        Timber.e(e, "catching interrupted exception");
                                    }

                                    return true;
                                },
                                ret ->
                                {
                                    try
                                    {
                                        if (ret instanceof Exception)
                                        {
                                            // Exceptions from the errback are serialized with
                                            // ExceptionMarshaller before being queued; other error
                                            // values are queued as they are.
                                            queue.put(ExceptionMarshaller.dump((Exception) ret));
                                        }
                                        else
                                        {
                                            queue.put(ret);
                                        }
                                    } catch (InterruptedException e)
                                    {
                                        Timber.e(e, "catching interrupted exception");
                                    }

                                    return ret;
                                });
                        }
                        else
                        {
                            try
                            {
                                queue.put(result);
                            }
                            catch (InterruptedException e)
                            {
                                Timber.e(e, "catching interrupted exception");
                            }
                        }
                    }
                    catch (BallyhooException be)
                    {
                        Timber.e(be, "catching exception");

                        try
                        {
                            Object ret = ExceptionMarshaller.dump(be);
                            queue.put(ret);
                        }
                        catch (InterruptedException ie2)
                        {
                            Timber.e(ie2, "catching interrupted exception");
                        }
                    }
                    catch (Exception e)
                    {
                        Timber.e(e, "catching exception");

                        try
                        {
                            queue.put(e);
                        }
                        catch (InterruptedException ie2)
                        {
                            Timber.e(ie2, "catching interrupted exception");
                        }
                    }
                }
            });
        }
        catch (SignalException e)
        {
            Timber.e(e, "catching signal exception");
            try
            {
                queue.put(ExceptionMarshaller.dump(new BallyhooException(400)));
            }
            catch (InterruptedException e2)
            {
                Timber.e(e2, "catching interrupted exception");
            }
        }
    }
    //endregion

    //region connection state
    @Override
    public boolean canConnect()
    {
        // Connection is never refused here; a subclass can override this to gate it.
        return true;
    }

    @Override
    public void onConnectedToServer()
    {

    }

    @Override
    public void onConnectingToServer()
    {

    }
    //endregion

    //region errbacks
    protected Errback getDefaultErrback(final String message)
    {
        return e ->
        {
            Timber.e(e, message);
            if (e instanceof BallyhooException)
            {
                Timber.e("error code: %s", ((BallyhooException) e).getErrorCode());
            }

            return e;
        };
    }

    @Override
    public void onProtocolError(String error)
    {

    }
    //endregion

    //region helper
    private String getRemoteMethodName(String methodName)
    {
        // Empty pieces from leading, trailing or doubled underscores are skipped by the length
        // check below.
        String pieces[] = methodName.split("_");
        String capped = "remote";
        for (String piece : pieces)
        {
            if (piece.length() > 0)
            {
                // Each piece is lower-cased and then has its first letter upper-cased, so "GET"
                // and "get" both become "Get".
                String lower = piece.toLowerCase(Locale.ROOT);
                String upperFirst = lower.substring(0, 1).toUpperCase(Locale.ROOT);

                String rest = lower.substring(1);

                capped += upperFirst + rest;
            }
        }

        return capped;
    }
    //endregion

    //region methods
    //opens the connection now instead of with the first request; the connection callbacks run
    //on the executor, and a failure settles the deferred
    public Deferred connect()
    {
        // The block's result is true only when the middleman's connect returns a non-null value.
        return mFnCommand.execute(() -> mRclMiddleMan.connect() != null);
    }

    //runs specified function asynchronously and returns a chainable deferred
    public Deferred runBlock(BasicBlock block)
    {
        return mFnCommand.execute(block);

    }

    //raises specified error and returns a chainable deferred
    public Deferred raiseError(final Exception e)
    {
        // The throw happens only when the block runs, not when raiseError itself is called.
        return runBlock(()->
        {
            throw e;
        });
    }
    //endregion
}
