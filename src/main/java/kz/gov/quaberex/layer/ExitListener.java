/*
 * Menu action that ends the whole process with exit status zero.
 */
package kz.gov.quaberex.layer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExitListener implements ActionListener {

	@Override
	public final void actionPerformed(ActionEvent event) {
		System.exit(0);
	}

}
