package com.eldanex.apps.account.feedback;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.util.header.HeaderController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import resources.RB;

/**
 * The feedback page of the left menu: the user's subject and text go to the issue tracker through
 * RedmineIssueSubmitter, in the project that the diagnostics report goes to.
 */
public class FeedbackController implements Initializable {

	@FXML
	private HeaderController headerController;
	@FXML
	private TextField subjectTextField;
	@FXML
	private TextArea descriptionTextArea;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		headerController.setHeader(RB.getString("feedback.label.head"));
	}

	@FXML
	private void handleSendClicked(ActionEvent event) {
		final String subject = subjectTextField.getText().trim();
		if (subject.isEmpty()) {
			DesktopApp.showError(RB.getString("feedback.error.subject"));
			return;
		}
		final String description = descriptionTextArea.getText() + "\n\nUser ID = "
				+ DesktopApp.getService().getUserService().getSelfID();
		DesktopApp.showWaitCursor();
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() {
				try {
					RedmineIssueSubmitter.submitIssue("Support", subject, "", description);
					Platform.runLater(() -> {
						subjectTextField.clear();
						descriptionTextArea.clear();
						DesktopApp.showPopup(RB.getString("feedback.popup.sent"));
					});
				} catch (Exception e) {
					DesktopApp.showError(RB.getString("feedback.error.send") + e.getMessage());
				} finally {
					DesktopApp.showDefaultCursor();
				}
				return null;
			}
		};
		new Thread(task).start();
	}
}
