/*
 * Command-line entry point that deletes every saved result from the H2 database. It then clears
 * file-reading progress and today's count files for each instrument handler, so processing starts
 * over from scratch.
 */
package com.milatec;

import dbConnection.H2Connection;

import utilities.DailyCountFileHandler;
import utilities.DailyCountFileHandlerHumastar;
import utilities.DailyCountFileHandler_c311;
import utilities.FileMgt;

public final class ResetStoredResultsTool {

    private ResetStoredResultsTool() {
    }

    public static void main(String[] args) {
        H2Connection h2Connection = new H2Connection();
        boolean deleted = h2Connection.deleteAllResults();

        FileMgt.clearFileReadState();
        DailyCountFileHandler.clearTodayCount();
        DailyCountFileHandlerHumastar.clearTodayCount();
        DailyCountFileHandler_c311.clearTodayCount();

        // The file and count state has already been cleared even when the database delete failed.
        // Only then is the failed delete reported, by throwing.
        if (!deleted) {
            throw new IllegalStateException("Failed to delete saved results.");
        }

        System.out.println("Deleted all saved results and cleared file-processing state.");
    }
}
