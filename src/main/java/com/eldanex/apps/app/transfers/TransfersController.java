package com.eldanex.apps.app.transfers;

import com.eldanex.apps.Lifecycle;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.TransfersService;
import com.eldanex.base.util.TransferBean;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * The transfers that TransfersService keeps, newest first. The table is rebuilt on the FX thread
 * whenever the queue reports a change, until the view is closed.
 */
public class TransfersController implements Lifecycle, Initializable {
	@FXML private TableView<TransferBean> transfersTableView;
	@FXML private TableColumn<TransferBean, String> statusColumn;
	@FXML private TableColumn<TransferBean, String> fileColumn;
	@FXML private TableColumn<TransferBean, String> subjectColumn;
	@FXML private TableColumn<TransferBean, String> ownerColumn;
	@FXML private TableColumn<TransferBean, Double> progressColumn;
	@FXML private TableColumn<TransferBean, String> transferredColumn;
	@FXML private TableColumn<TransferBean, String> speedColumn;
	@FXML private TableColumn<TransferBean, String> timeLeftColumn;
	@FXML private TableColumn<TransferBean, String> finishColumn;

	private final ObservableList<TransferBean> data = FXCollections.observableArrayList();

	private final ICallback<IEvent.EVENT, TransferBean> callback = (event, bean) -> Platform.runLater(this::refresh);

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		statusColumn.setCellValueFactory(new PropertyValueFactory<>("status"));
		fileColumn.setCellValueFactory(new PropertyValueFactory<>("file"));
		subjectColumn.setCellValueFactory(new PropertyValueFactory<>("subject"));
		ownerColumn.setCellValueFactory(new PropertyValueFactory<>("owner"));
		progressColumn.setCellValueFactory(new PropertyValueFactory<>("progress"));
		transferredColumn.setCellValueFactory(new PropertyValueFactory<>("transferred"));
		speedColumn.setCellValueFactory(new PropertyValueFactory<>("speed"));
		timeLeftColumn.setCellValueFactory(new PropertyValueFactory<>("timeLeft"));
		finishColumn.setCellValueFactory(new PropertyValueFactory<>("finishTime"));
		transfersTableView.setItems(data);
		TransfersService.getInstance().setHandler(callback);
		refresh();
	}

	/**
	 * Before login the queue does not exist yet, and the table stays empty.
	 */
	private void refresh() {
		try {
			data.setAll(TransfersService.getInstance().getReverse());
			transfersTableView.refresh();
		} catch (Exception e) {
			data.clear();
		}
	}

	@Override
	public void onCreate(Object data) {
	}

	@Override
	public void onDestroy(Object data) {
		TransfersService.getInstance().setHandler(null);
	}

	@Override
	public void refresh(Object data) {
		refresh();
	}
}
