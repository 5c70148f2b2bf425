/*
 * Menu action that turns logging on: it deletes any old log files, points standard output and
 * error at fresh ones, relabels the menu item and clears the disabled flag kept in
 * NCAWebSocketServer.
 */
package kz.gov.quaberex.layer;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.PrintStream;

import javax.swing.JOptionPane;

final class LogToggleListener implements ActionListener {

	private MenuItem logItem;

	LogToggleListener(MenuItem logItem) {
		this.logItem = logItem;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		// Acts only while logging is off, so later clicks do nothing and logging cannot be
		// switched back off here.
		if (NCAWebSocketServer.loggingDisabled) {
			try {
				if (NCAWebSocketServer.logFile.exists()) {
					NCAWebSocketServer.logFile.delete();
				}
				if (NCAWebSocketServer.errorLogFile.exists()) {
					NCAWebSocketServer.errorLogFile.delete();
				}
				System.setOut(new PrintStream(NCAWebSocketServer.logFile));
				System.setErr(new PrintStream(NCAWebSocketServer.errorLogFile));
				logItem.setLabel("✓ Журналирование включено");
				// Cleared only after both redirections succeed, so a failure leaves the flag set
				// and a later click tries again.
				NCAWebSocketServer.loggingDisabled = false;
			} catch (FileNotFoundException e) {
				JOptionPane.showMessageDialog(null,
						"Не удалось включить журналирование!", "Ошибка!",
						JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
			}
		}
	}

}
