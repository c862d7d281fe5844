/*
 * Backs the network settings screen. initialize fills the combo boxes from the INetwork lists,
 * selects the current values from the network and preferences services, and hides the buffer-count
 * and bandwidth-test controls unless the self ID passes the domain check. Most handlers write
 * their control's value back as soon as it changes, so there is no save step. The restart handler
 * is different: it applies the typed port and restarts HTTP on a background Task, posts all UI
 * work back through Platform.runLater, and rolls the port back on failure. Most reads in
 * initialize have their own try, so a failing source leaves only its control at the default.
 */
package com.eldanex.apps.settings;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.util.header.HeaderController;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IStrings;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.Xfer;
import com.eldanex.core.service.IService;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import resources.RB;

public class NetworkController implements Initializable
{
    /**
     * Assigned in initialize, so the handlers that use it must not fire before initialize has run.
     */
    public IService service;

    @FXML private HeaderController headerController;
    @FXML TextField portText;
    @FXML private CheckBox autoConfigCheckbox;
    @FXML private CheckBox encryptFileCheckbox;
    @FXML private CheckBox logErrorsCheckbox;
    @FXML private ComboBox<String> compressionLevelCombobox;
    @FXML Button restartButton;
    @FXML private ComboBox<String> bufferCombobox;
    @FXML private ComboBox<String> bufferCountCombobox;
    @FXML private Label bufferCountLabel;
    @FXML private Button bwTestButton;
    @FXML private Label bwLabel;
    @FXML private CheckBox httpKeepAliveCheckbox;
    @FXML private ComboBox<String> transportCombobox;

    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        // Must come before every service read below, including the self-ID lookup inside the
        // transport loop.
        service = DesktopApp.getService();
        headerController.setHeader(RB.getString("network.settings.head"));
        headerController.setHelpPage("network-help/configure-network/");
        compressionLevelCombobox.getItems().addAll(INetwork.compressionStrings);
        bufferCombobox.getItems().addAll(INetwork.bufferSizeInKB);
        bufferCountCombobox.getItems().addAll(INetwork.buffersCount);

        // the socket transport (and everything listed after it) is only offered to internal users
        INetwork.TRANSPORT[] transports = INetwork.TRANSPORT.values();
        List<String> filteredTransports = new ArrayList<String>();
        for (int i = 0; i < transports.length; i++) 
		{
        	// The self ID is fetched only when the loop reaches SOCKET. Because the loop breaks
        	// there, the declaration order of TRANSPORT decides what is hidden. For example, with
        	// constants HTTP, SOCKET, X, a non-matching user sees only HTTP.
        	if (transports[i].name().equalsIgnoreCase(INetwork.TRANSPORT.SOCKET.name()))
        	{
        		String selfID = service.getUserService().getSelfID();
        		// This uses endsWith, while the visibility check further down uses contains. A
        		// self ID that contains the suffix but does not end with it therefore sees the
        		// buffer controls but not SOCKET.
        		if (!selfID.endsWith("company.example"))
        			break;
        	}
        			
        	filteredTransports.add(transports[i].name());
		}
        
        transportCombobox.getItems().addAll(filteredTransports);
        try
        {
        	// ComboBox.setValue does not check the item list, so a current transport that was
        	// filtered out is still shown as the value.
        	transportCombobox.setValue(NetworkService.getTransport().name());
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        try
        {
            portText.setText(Integer.toString(service.getNetworkService().getSelfHttpPort()));
        }
        catch (Exception e) {}

        // This default matches the one passed to getProperty, so the box starts checked when the
        // property is absent or the read throws.
        boolean aboolean = true;
        try
        {
            // The value is stored as Boolean.toString text by handleAutoConfigCheckboxClicked,
            // which parseBoolean reads back here.
            aboolean = Boolean.parseBoolean(EldanexProperties.getProperty(IPreferences.AUTOCONFIGFW, IStrings.STR_TRUE));
        }
        catch (Exception e) {}
        autoConfigCheckbox.setSelected(aboolean);

        try
        {
            encryptFileCheckbox.setSelected(service.getPreferencesService().getBooleanPref(INetwork.ENCRYPTED, false));
        }
        catch (Exception e) {}
        
        try
        {
        	httpKeepAliveCheckbox.setSelected(NetworkService.getIsHTTPKeepAlive());
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        try
        {
            logErrorsCheckbox.setSelected(service.getPreferencesService().getBooleanPref(IPreferences.LOGNWERROR, false));
        }
        catch (Exception e) {}

        try
        {
            compressionLevelCombobox.setValue(service.getPreferencesService().getPref(INetwork.COMPRESSION, "0"));
        }
        catch (Exception e) {}
        
        try
        {
            // The value is written as plain integer text, because handlebufferComboboxClicked
            // parses it back with Integer.parseInt.
            bufferCombobox.setValue(Integer.toString(service.getNetworkService().getBuffer()));
        }
        catch (Exception e) {}
        
        try
        {
            bufferCountCombobox.setValue(Integer.toString(service.getNetworkService().getBufferCount()));
        }
        catch (Exception e) {}
        
        
        // only for internal users
        String selfID = service.getUserService().getSelfID();
        // setVisible(false) only hides these controls: they keep their layout space, their
        // handlers stay wired, and the buffer-count box still holds the loaded value.
        if (!selfID.contains("company.example"))
        {
        	bufferCountCombobox.setVisible(false);
        	bufferCountLabel.setVisible(false);
        	bwTestButton.setVisible(false);
        }
    }

    @FXML
    private void handleAutoConfigCheckboxClicked(ActionEvent event)
    {
        // This setting goes to EldanexProperties, not the preferences service, because initialize
        // reads it from there.
        EldanexProperties.setProperty(IPreferences.AUTOCONFIGFW, Boolean.toString(autoConfigCheckbox.isSelected()));
    }

    @FXML
    private void handleEncryptFileCheckboxClicked(ActionEvent event)
    {
        service.getPreferencesService().setPref(INetwork.ENCRYPTED, Boolean.toString(encryptFileCheckbox.isSelected()));
    }

    @FXML
    private void handleLogErrorsCheckboxClicked(ActionEvent event)
    {
        service.getPreferencesService().setPref(IPreferences.LOGNWERROR, Boolean.toString(logErrorsCheckbox.isSelected()));
    }

    @FXML
    private void handleCompressionLevelComboboxClicked(ActionEvent event)
    {
        service.getPreferencesService().setPref(INetwork.COMPRESSION, compressionLevelCombobox.getValue());
    }
    
    @FXML
    private void handleTransportComboboxClicked(ActionEvent event)
    {
    	// The list holds TRANSPORT name() strings, so any listed choice converts back through
    	// valueOf. A name that is not a constant would throw IllegalArgumentException.
    	NetworkService.setTransport(INetwork.TRANSPORT.valueOf(transportCombobox.getValue()));
    }

    @FXML
    private void handleHttpKeelAliveCheckboxClicked(ActionEvent event)
    {
    	// Keep-alive is set on the static NetworkService, the same place initialize reads it from.
    	NetworkService.setIsHTTPKeepAlive(httpKeepAliveCheckbox.isSelected());
    }
    @FXML
    private void handleRestartButtonClicked(ActionEvent event)
    {
        // Disabled on the FX thread before the task starts and re-enabled only in the task's
        // finally block, so a second restart cannot be started from this button while one is
        // running.
        restartButton.setDisable(true);
        DesktopApp.showWaitCursor();
        // Read before the task changes anything, this is the rollback port for both failure paths.
        final int selfHttpPort = service.getNetworkService().getSelfHttpPort();
        Task<Object> task = new Task<Object>()
        {
            @Override
            protected final Object call() throws Exception
            {
                boolean httpStopped = false;
                try
                {
                    // The port is parsed before stopHTTP. A non-numeric entry such as "80a"
                    // therefore throws while httpStopped is still false: HTTP keeps running and
                    // only the UI rollback below runs.
                    service.getNetworkService().setSelfHttpPort(Integer.parseInt(portText.getText()));
                    // If startHTTP throws after stopHTTP has succeeded, the catch restores the old
                    // port setting and starts HTTP again on it.
                    service.getNetworkService().stopHTTP();
                    httpStopped = true;
                    service.getNetworkService().startHTTP();
                    // The popup must be shown from the FX thread, hence runLater from this worker
                    // thread.
                    Platform.runLater(new Runnable()
                    {
                        public final void run()
                        {
                            DesktopApp.showPopup(RB.getString("network.popup.restarted"));
                        }
                    });
                }
                catch (final Exception e)
                {
                    if (httpStopped)
                    {
                        try
                        {
                            service.getNetworkService().setSelfHttpPort(selfHttpPort);
                            service.getNetworkService().startHTTP();
                        }
                        catch (Exception restartError)
                        {
                            restartError.printStackTrace();
                        }
                    }
                    // restore the previous port on failure
                    Platform.runLater(new Runnable()
                    {
                        public final void run()
                        {
                            // This sets the port again even when the worker branch already
                            // restored it. After a parse failure it is the only reset, and the
                            // port is unchanged anyway.
                            service.getNetworkService().setSelfHttpPort(selfHttpPort);
                            portText.setText("" + selfHttpPort);
                            DesktopApp.showWarning(e.getMessage());
                        }
                    });
                }
                finally
                {
                    // Runnables passed to runLater run in the order they were posted, so the
                    // cursor and button are restored after the popup or warning queued above.
                    Platform.runLater(new Runnable()
                    {
                        public final void run()
                        {
                            DesktopApp.showDefaultCursor();
                            restartButton.setDisable(false);
                        }
                    });
                }
                return true;
            }
        };
        // A plain Thread is non-daemon by default, so the JVM stays alive until the restart
        // attempt finishes.
        Thread thread = new Thread(task);
        thread.start();
    }
    
    @FXML
    private void handlebufferComboboxClicked(ActionEvent event)
    {
    	try
    	{
    		// A parse failure is only printed; the box keeps showing the choice that was not
    		// applied.
    		service.getNetworkService().setBuffer(Integer.parseInt(bufferCombobox.getValue()));
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    @FXML
    private void handlebufferCountComboboxClicked(ActionEvent event)
    {
    	// There is no try here, so a parse failure propagates out of the event handler.
    	service.getNetworkService().setBufferCount(Integer.parseInt(bufferCountCombobox.getValue()));
    }
    
    @FXML
    private void handleTestBandWidthButtonClicked(ActionEvent event)
    {  
    	// The test runs synchronously inside the handler on the FX thread, so the screen waits
    	// until testReceiveBandwidth returns or throws.
    	DesktopApp.showWaitCursor();
    	final String address = "backup@company.example";
    	final String hash = "00000000-0000-0000-0000-000000000000";
        try 
        {
        	Xfer testReceiveBandwidth = DesktopApp.getService().getNetworkService().testReceiveBandwidth(address, hash);
        	// The reported figure is the Xfer's net kilobits-per-second value, shown as it is
        	// returned.
        	DesktopApp.showInfo("Receive bandwidth is " + testReceiveBandwidth.getKbPerSecondNet() + " Kilobits per second");
		} 
        catch (Exception e) 
        {
			e.printStackTrace();
			DesktopApp.showWarning(e.getMessage());
		}
        finally
        {
			// The cursor is restored on both success and failure.
			DesktopApp.showDefaultCursor();
		}
    }
}
