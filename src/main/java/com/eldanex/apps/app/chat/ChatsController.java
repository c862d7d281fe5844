/*
 * Shows the chats side panel, which a toggle button switches between a recent-chats view and a
 * contacts summary view. initialize lays out the view that matches the toggle and subscribes to
 * message and contact-status events, and onDestroy unsubscribes from both. A contact status change
 * asks the current view's controller to refresh on the FX thread, and a received message switches
 * the panel to recent chats. isRefreshing is set before a refresh and cleared in finally, so
 * refresh calls that arrive meanwhile return without effect.
 */
package com.eldanex.apps.app.chat;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.FxmlViewHolder;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.LogService;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.BorderPane;

/**
 * displays list of current and past chats.
 */
public class ChatsController implements Lifecycle, ICallback<Object, Object>, Initializable
{
    /**
     * Atomic because refresh may be called off the FX thread while a queued refresh clears the
     * flag on the FX thread.
     */
    AtomicBoolean isRefreshing = new AtomicBoolean(false);
    /**
     * Loaded once and reused; the summary view is reloaded on every switch to contacts mode.
     */
    FxmlViewHolder recentChatsView;
    FxmlViewHolder chatSummaryView;
    /**
     * Whichever holder sits in the container's centre; refresh and the event handler read its
     * controller.
     */
    FxmlViewHolder currentView;

    @FXML
    private BorderPane chatsContainer;
    @FXML
    private ToggleButton modeSwitchButton;
    public static String lastSelectedDeviceId = null;
    @FXML
    private Label titleSideBar;

    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        // Runs before recentChatsView is loaded below, so when the toggle starts selected the mode
        // switch loads that view itself.
        modeButtonClicked(null);
        EventService.subscribe(IEvent.EVENT.MESSAGE, this);
        EventService.subscribe(IEvent.EVENT.CONTACTSTATUSCHANGED, this);
        recentChatsView = DesktopApp.loadViewWithController(DesktopApp.recentChatsViewFxml, new HashMap());
    }

    @FXML
    private void modeButtonClicked(ActionEvent event)
    {
        _modeButtonClicked();
    }

    private void _modeButtonClicked()
    {
        // Selected means recent-chats mode with a ">" caption, and unselected means contacts mode
        // with "<".
        if (modeSwitchButton.isSelected())
        {
            modeSwitchButton.setText(">");
            titleSideBar.setText("Recent chats");
            if (recentChatsView == null)
            {
                recentChatsView = DesktopApp.loadViewWithController(DesktopApp.recentChatsViewFxml, new HashMap());
            }

            if (currentView != null)
            {
                // Closes the outgoing view before recent chats take its place.
                DesktopApp.closeView(currentView.parent);
            }
            currentView = recentChatsView;
        } else
        {
            modeSwitchButton.setText("<");
            titleSideBar.setText("Contacts");
            // A new summary view is built each time, so contacts mode always shows a freshly
            // loaded view.
            chatSummaryView = DesktopApp.loadViewWithController(DesktopApp.chatsSummaryListFxml, new HashMap());
            currentView = chatSummaryView;
        }
        chatsContainer.setCenter(currentView.parent);
    }

    @Override
    public void onCreate(Object data)
    {
    }

    @Override
    public void onDestroy(Object data)
    {
        // Both subscriptions made in initialize are removed, so the event service stops calling
        // this instance.
        EventService.unSubscribe(IEvent.EVENT.CONTACTSTATUSCHANGED, ChatsController.this);
        EventService.unSubscribe(IEvent.EVENT.MESSAGE, this);
    }

    public void refresh1(Object data)
    {
        LogService.log("refresh chats. is refreshing:" + isRefreshing.get(), Level.SEVERE);
        // Skips when a refresh is already running or no Chat app licence is held, then rebuilds
        // the mode view.
        if (!isRefreshing.get() && DesktopApp.getInstance().getService().getLicenseService().hasAppLicense(ILicense.APPS_LICENSE.Chat.name()))
        {
            isRefreshing.set(true);
            // The work runs directly on the FX thread and is queued otherwise; either way the flag
            // clears in finally after the work.
            if (Platform.isFxApplicationThread())
            {
                try
                {
                    modeButtonClicked(null);
                } catch (Exception ex)
                {
                } finally
                {
                    isRefreshing.set(false);
                }
            } else
            {
                Platform.runLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            modeButtonClicked(null);
                        } catch (Exception ex)
                        {
                        } finally
                        {
                            isRefreshing.set(false);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void refresh(Object data)
    {
        // Returns at once while a refresh is in progress, including one still queued with
        // runLater.
        if (isRefreshing.get())
        {
            return;
        }
        isRefreshing.set(true);
        try
        {
            final Object controller = currentView.controller;

            if (controller instanceof Lifecycle)
            {

                if (Platform.isFxApplicationThread())
                {
                    try
                    {
                        // Boolean true is passed as the refresh data.
                        Lifecycle.class.cast(controller).refresh(true);
                    } catch (Exception ex)
                    {
                    } finally
                    {
                        isRefreshing.set(false);
                    }
                } else
                {
                    // The flag stays set until this queued task finishes, so events that arrive
                    // before then are dropped.
                    Platform.runLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Lifecycle.class.cast(controller).refresh(true);
                            } catch (Throwable ex)
                            {
                            } finally
                            {
                                isRefreshing.set(false);
                            }
                        }
                    });
                }
            }
        } catch (Exception ex)
        {
        }
    }

    public void refresh2(Object data)
    {
        // Unlike refresh, this calls the view controller on whatever thread invokes it.
        if (!isRefreshing.get() && DesktopApp.getInstance().getService().getLicenseService().hasAppLicense(ILicense.APPS_LICENSE.Chat.name()))
        {
            isRefreshing.set(true);
            try
            {
                final Object controller = currentView.controller;
                LogService.log("chats refreshed. IN FX?" + Platform.isFxApplicationThread(), Level.SEVERE);
                if (controller instanceof Lifecycle)
                {
                    try
                    {
                        Lifecycle.class.cast(controller).refresh(true);
                    } catch (Exception ex)
                    {
                    } finally
                    {
                        isRefreshing.set(false);
                    }
                }

            } catch (Exception ex)
            {
            }
        }
    }

    /*
     * handle events
     */
    @Override
    public void handleEvent(Object event, Object data)
    {
        try
        {
            // Compares names while ignoring case, so both the enum constants and equivalent
            // strings are accepted.
            if (event.toString().equalsIgnoreCase(IEvent.EVENT.CONTACTSTATUSCHANGED.name()))
            {
                // The empty-string data is not read by refresh.
                refresh("");
            } else if (event.toString().equalsIgnoreCase(IEvent.EVENT.MESSAGE.name()))
            {
                Map notification = (Map) data;
                //flow means the message direction.
                //if message is received and we are in contacts view
                //switch to recent chats view
                try
                {
                    // FLOW arrives as a string; a missing or non-numeric value throws and is
                    // swallowed, leaving the view unchanged.
                    Byte flow = new Byte((String) notification.get(IMessage.FLOW));
                    if (flow.equals((byte) 0) && currentView != recentChatsView)
                    {
                        // UI changes are queued on the FX thread; selecting the toggle first makes
                        // the mode switch take the recent-chats branch.
                        Platform.runLater(() ->
                        {
                            modeSwitchButton.setSelected(true);
                            _modeButtonClicked();
                        });
                    }
                } catch (Exception ex)
                {
                }
            }
        } catch (Exception ex)
        {
        }
    }
}
