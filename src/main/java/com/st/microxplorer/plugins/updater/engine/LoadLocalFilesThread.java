package com.st.microxplorer.plugins.updater.engine;

/**
 * Its class object is the monitor of a paused download: ServerAccessManage.readHttpFile()
 * waits on it while ProgressBarDialog.isPaused, and ProgressBarDialog.resumeDownload()
 * and wakeUpThreadDowload() notify it.
 */
public class LoadLocalFilesThread {
}
