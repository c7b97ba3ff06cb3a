/*
 * Shows an undecorated 400 by 110 window with a title, a message and a progress bar while the
 * program starts. Every method only queues its work on the Swing event thread, so calls from any
 * thread run there in the order they were made: init builds and shows the frame, stage updates the
 * shared static components, and stop disposes the frame. Because the components are static, a
 * stage call queued before init still sets texts that the frame shows once it is built.
 */
package org.lorvenor.splash.ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class SplashScreen {

    private static final JLabel titleLabel = new JLabel(" ");
    private static final JLabel messageLabel = new JLabel(" ");
    private static final JProgressBar progressBar = new JProgressBar(0, 100);
    private static JFrame frame;

    public static void init() {
        SwingUtilities.invokeLater(() -> {
            JPanel panel = new JPanel(new BorderLayout(0, 8));
            panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
            panel.add(titleLabel, BorderLayout.NORTH);
            panel.add(messageLabel, BorderLayout.CENTER);
            panel.add(progressBar, BorderLayout.SOUTH);

            frame = new JFrame("Lorvenor");
            frame.setUndecorated(true);
            frame.setContentPane(panel);
            frame.setSize(400, 110);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    /**
     * Show a step of the start.
     *
     * @param progress how far the start is, from 0 to 1
     */
    public static void stage(double progress, String title, String message) {
        SwingUtilities.invokeLater(() -> {
            titleLabel.setText(title);
            messageLabel.setText(message);
            // A progress of 0.45 becomes 45, and the bar's 0 to 100 model clamps any result
            // outside that range.
            progressBar.setValue((int) Math.round(progress * 100));
        });
    }

    public static void stop() {
        SwingUtilities.invokeLater(() -> {
            // Here frame is null only if init was never called, because stop's task runs after any
            // init task queued before it.
            if (frame != null) {
                frame.dispose();
            }
        });
    }
}
