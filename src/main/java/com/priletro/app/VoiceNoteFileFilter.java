/*
 * Stateless FilenameFilter whose decision for each listed entry comes entirely from
 * NativeVoiceNotes.isVoiceDraft.
 */
package com.priletro.app;

import java.io.File;
import java.io.FilenameFilter;

public final class VoiceNoteFileFilter implements FilenameFilter {
    @Override public boolean accept(File dir, String filename) {
        return NativeVoiceNotes.isVoiceDraft(dir, filename);
    }
}
