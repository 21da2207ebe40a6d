/*
 * Stand-in for the file downloader SDK's listener (com.liulishuo.filedownloader.d): not the real library,
 * only the callbacks update/UpdateManager overrides. a_2 calls them on the main thread in this order:
 * pending, started, connected, progress..., block complete, completed; error when the download fails,
 * warn when the same file is already being downloaded. Nothing here pauses a task, so paused is never called.
 */
package com.liulishuo.filedownloader;

public abstract class d {

    /** pending: the task is queued */
    protected abstract void a(a_2 task, int soFarBytes, int totalBytes);

    /** started: the download thread took the task */
    protected void a(a_2 task) {
    }

    /** connected: the server answered */
    protected void a(a_2 task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
    }

    /** progress */
    protected abstract void b(a_2 task, int soFarBytes, int totalBytes);

    /** block complete: all bytes are in the file */
    protected void b(a_2 task) {
    }

    /** completed */
    protected abstract void c(a_2 task);

    /** paused */
    protected abstract void c(a_2 task, int soFarBytes, int totalBytes);

    /** error */
    protected abstract void a(a_2 task, Throwable e);

    /** warn: the same file is already being downloaded */
    protected abstract void d(a_2 task);
}
