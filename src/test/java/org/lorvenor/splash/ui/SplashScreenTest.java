/*
 * Drives SplashScreen through one stage and a stop, and inspects the Swing frame it shows. Each
 * empty invokeAndWait returns only after the tasks queued before it on the event thread have run,
 * which is needed because init, stage and stop only queue work.
 */
package org.lorvenor.splash.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SplashScreenTest {

    @Test
    void showsEachStageUntilStopped() throws Exception {
        SplashScreen.init();
        SplashScreen.stage(0.45, "Starting Launcher", "Checking Java");
        SwingUtilities.invokeAndWait(() -> {
        });

        // Assumes the splash frame is the only frame showing.
        Frame frame = Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().get();
        List<Component> components = new ArrayList<>();
        collect(frame, components);
        List<String> texts = new ArrayList<>();
        // Stays -1 if no progress bar is found, so the check below fails.
        int progress = -1;
        for (Component component : components) {
            if (component instanceof JLabel) {
                texts.add(((JLabel) component).getText());
            } else if (component instanceof JProgressBar) {
                progress = ((JProgressBar) component).getValue();
            }
        }
        // The labels come back in the order they were added to the panel, title then message, and
        // 0.45 rounds to 45.
        assertEquals(Arrays.asList("Starting Launcher", "Checking Java"), texts);
        assertEquals(45, progress);

        SplashScreen.stop();
        SwingUtilities.invokeAndWait(() -> {
        });
        assertFalse(frame.isDisplayable());
    }

    /**
     * Walks depth first, each parent before its children, so the list keeps the order in which
     * components were added.
     */
    private static void collect(Container container, List<Component> components) {
        for (Component component : container.getComponents()) {
            components.add(component);
            if (component instanceof Container) {
                collect((Container) component, components);
            }
        }
    }
}
