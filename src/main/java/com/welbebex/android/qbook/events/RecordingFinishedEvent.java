package com.welbebex.android.qbook.events;

/**
 * 音声録音が終わったら通知用イベント
 */
public class RecordingFinishedEvent {
}
