/*
 * Picks one of three run modes from the command-line flags, tested in a fixed order: serial
 * diagnostics, then service, then the window. For the window, it first lets
 * AnalyzerInstanceCoordinator hand off to an instance that is already running. It then builds the
 * window on the Swing thread and waits for it. Only after that does it register the activation and
 * shutdown actions and start the runtime and the update check, so neither action can run before
 * the window exists.
 */
package com.milatec;

import java.awt.Frame;
import java.util.List;

import javax.swing.SwingUtilities;

import log.AddToDisplay;
import log.DisplayMessageType;

/**
 * Program start. No argument opens the main window; "--service" runs the background runtime
 * without a window; "--serial-diagnostics --serial-snapshot=PATH" is the serial helper that
 * AnalyzerRuntime launches.
 */
public final class Main {

    static final String SERVICE_ARGUMENT = "--service";
    static final String SERIAL_DIAGNOSTICS_ARGUMENT = "--serial-diagnostics";
    static final String SERIAL_SNAPSHOT_PREFIX = "--serial-snapshot=";

    private Main() {
    }

    public static void main(String[] args) {
        List<String> arguments = List.of(args);
        AnalyzerRuntime runtime = AnalyzerRuntime.getInstance();

        if (arguments.contains(SERIAL_DIAGNOSTICS_ARGUMENT)) {
            String snapshotPath = null;
            // The last --serial-snapshot= argument wins; without one, snapshotPath is passed on as
            // null.
            for (String argument : arguments) {
                if (argument.startsWith(SERIAL_SNAPSHOT_PREFIX)) {
                    snapshotPath = argument.substring(SERIAL_SNAPSHOT_PREFIX.length());
                }
            }
            // The serial listeners' threads keep the helper running after this returns.
            runtime.runSerialDiagnosticsMode(snapshotPath);
            return;
        }

        if (arguments.contains(SERVICE_ARGUMENT)) {
            // The runtime's scheduled jobs keep the process running until it is stopped.
            if (!runtime.initializeForService()) {
                System.exit(1);
            }
            return;
        }

        switch (AnalyzerInstanceCoordinator.prepareForUiLaunch()) {
            case ACTIVATED_EXISTING:
                return;
            case FAILED:
                AddToDisplay.Display("Another instance holds the window and did not answer; this launch stops.", DisplayMessageType.ERROR);
                System.exit(1);
                return;
            default:
                break;
        }

        // The window's close button and the coordinator's shutdown request both end through this
        // one sequence.
        Runnable exit = () -> {
            runtime.stop();
            AnalyzerInstanceCoordinator.release();
            System.exit(0);
        };
        // A one-element array carries the window out of the lambda, because a lambda cannot assign
        // a local variable.
        MainWindow[] window = new MainWindow[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                window[0] = new MainWindow(exit);
                window[0].setVisible(true);
            });
        } catch (Exception exception) {
            throw new IllegalStateException("The main window could not be opened", exception);
        }
        AnalyzerInstanceCoordinator.registerActivationAction(() -> SwingUtilities.invokeLater(() -> {
            // Clearing only the ICONIFIED bit restores a minimized window but keeps maximization:
            // ICONIFIED plus MAXIMIZED_BOTH becomes MAXIMIZED_BOTH.
            window[0].setExtendedState(window[0].getExtendedState() & ~Frame.ICONIFIED);
            window[0].setVisible(true);
            window[0].toFront();
            window[0].requestFocus();
        }));
        AnalyzerInstanceCoordinator.registerShutdownAction(exit);
        runtime.initializeForUi();
        AutoUpdater.checkForUpdatesInBackground();
    }
}
