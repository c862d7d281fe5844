/*
 * Turns what the user types, drops, pastes or picks in a chat input bar into lists of ChatMessage
 * objects and hands each list to a callback as QUICK_MESSAGE_ADDED. Typed text becomes one message
 * with no file; each attached file becomes its own message that carries the current text as its
 * comment. Files arrive through the attach button, drag-and-drop, or Ctrl+V (clipboard files or a
 * clipboard image saved as PNG), and all of them pass through add or process. A subscription
 * re-runs spell checking after typing pauses and underlines words missing from a dictionary loaded
 * at start. The expected order is initialize, then onCreate to set the chat, then setCallBack
 * before any send; onDestroy detaches the handlers and clears shared state.
 */
package com.eldanex.apps.app.chat;

import com.eldanex.apps.DesktopApp;
import com.eldanex.apps.Lifecycle;
import com.eldanex.apps.ViewEvents;
import com.eldanex.apps.util.widgets.ImageFormats;
import com.eldanex.apps.util.widgets.ImageScaler;
import com.eldanex.base.service.ChatMessage;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.util.NumberUtil;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.BreakIterator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import org.fxmisc.richtext.StyleClassedTextArea;
import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;
import org.reactfx.Subscription;

import resources.RB;

/**
 * Message input of a chat: text with spell checking, attached files, drag-n-drop and clipboard paste
 */
public class ChatMessageController
 implements Lifecycle,Initializable {
	  
	/**
	 * Receiver of every produced message list; it is null until setCallBack is called, and null
	 * again after onDestroy.
	 */
	private ICallback<ViewEvents.ViewEventType, Object> callback; 
	
    
	@FXML private Button attachButton;
	@FXML private HBox quickMessageMainView; //this is the top level hbox container for the all of the views	
	@FXML private Button sendButton; 
	@FXML StyleClassedTextArea commentTextArea;  
	
	public String userid;
	public String deviceid;
	/**
	 * Space id stamped on every outgoing ChatMessage; it is filled from the chat map in onCreate.
	 */
	public String spaceid;
	
	/**
	 * Chat map from onCreate; besides SPACEID, the paste handler reads OWNER and SUBJECT from it
	 * to find the download folder.
	 */
	Map<String, String> chat;
	FileChooser fileChooser = new FileChooser();
	int maxLinesHeight = 120;
	
    /**
     * Lower-case lookups are made against this set, so an entry with capital letters never matches
     * a word.
     */
    private Set<String> dictionary = new HashSet<String>();
	/**
	 * Handle for the debounced spell-check stream; onDestroy unsubscribes it so no more restyling
	 * runs.
	 */
	Subscription cleanupWhenFinished ;

	/**
	 * The handler fields are set by field initializers when the object is built, so they already
	 * exist when the FXML loader calls this. Spell checking runs only once 500 ms pass without a
	 * further edit, and each run restyles the whole text from offset 0.
	 */
	public void initialize(URL url, ResourceBundle rb) { 
    	
    	//add drag-n-drop of files to the text area
    	commentTextArea.setOnDragOver(handleDragOver);
    	// Drag handling lives on the text area only, not on the whole input bar.
    	commentTextArea.setOnDragDropped(handleDragDropped);
    	commentTextArea.addEventHandler(KeyEvent.KEY_PRESSED, handleKeyPressed);
    	attachButton.addEventHandler(MouseEvent.MOUSE_CLICKED, handleAttachFiles);
    	// A plain mouse click on Send goes through sendChat, the same path that Enter takes.
    	sendButton.addEventHandler(MouseEvent.MOUSE_CLICKED, handleSend);
    	   	
    	/**
    	 * spell checking is used on TextArea. 
    	 * On each modification, recompute appropriate style for displayed underline
    	 */
    	cleanupWhenFinished = commentTextArea.multiPlainChanges()
                .successionEnds(Duration.ofMillis(500)) // 0.5 sec after (re)typing
                .subscribe(ignore -> 
                		commentTextArea.setStyleSpans(0, computeHighlighting(commentTextArea.getText())) // run spell checking
                		);
        // load dictionary
        loadDictionary();    	
    }
  
    
    @Override
    public void onDestroy(Object data) {    
    	// The null checks let this run even when FXML injection never happened, and let a second
    	// call skip removals whose handlers were already nulled.
    	if(commentTextArea!=null){
     		commentTextArea.setOnDragOver(null);
        	commentTextArea.setOnDragDropped(null); 
        	commentTextArea.setOnContextMenuRequested(null);
    	}
    	
        if(cleanupWhenFinished!=null){ 
        	cleanupWhenFinished.unsubscribe();        
        } 
        if(dictionary!=null){
        	dictionary.clear(); 
        } 
        if(chat!=null){
        	chat.clear();
        } 
        // The chat map is cleared before the field is dropped, so any other holder of the same map
        // also sees it empty.
        chat = null;
    	fileChooser = null; 
    	callback = null; 
    	
    	if(handleAttachFiles!=null){
    	   	attachButton.removeEventHandler(MouseEvent.MOUSE_CLICKED, handleAttachFiles);
    	}
    	
    	if(handleSend!=null){
       		sendButton.removeEventHandler(MouseEvent.MOUSE_CLICKED, handleSend);
    	}
    	    	
    	if(handleKeyPressed!=null){
    		commentTextArea.removeEventHandler(KeyEvent.KEY_PRESSED, handleKeyPressed);
    	}
    	// Clears any context-menu handler on the top-level box as well as on the text area.
    	quickMessageMainView.setOnContextMenuRequested(null);  	 
    	// Nulling the handlers makes a repeated onDestroy skip the removeEventHandler calls above.
    	handleDragDropped = null;
    	handleDragOver = null;
    	handleAttachFiles = null;
    	handleSend = null; 
    	handleKeyPressed = null;
    
    }
    
    EventHandler<MouseEvent> handleAttachFiles = new EventHandler<MouseEvent>() {  
        private void attachFiles(){  
        	openFiles(null);
        }
		@Override
		public final void handle( final MouseEvent event) { 
          attachFiles();
         }
    }; 
    
    EventHandler<MouseEvent> handleSend = new EventHandler<MouseEvent>(){  	    
        private void sendMessage(){  	        
        	sendChat(null);
        }
		@Override
		public final void handle( final MouseEvent event){ 
           sendMessage();
         }
    	
    };
    
    EventHandler handleDragOver = new EventHandler<DragEvent>(){  
        private void acceptDrag(DragEvent event){
            // Only drags that start outside this text area and carry files are accepted; a drag of
            // the area's own text is not taken as an attachment.
            if (event.getGestureSource() != commentTextArea && event.getDragboard().hasFiles()) {
                    event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            }
            event.consume();
        }
		@Override
		public final void handle( final DragEvent event) {
           acceptDrag( event );
        }
    	
    };
    
    EventHandler handleDragDropped = new EventHandler<DragEvent>(){ 
        private void handleDroppedFiles(DragEvent event){ 
        	Dragboard dragboard = event.getDragboard() ;
        	boolean success = false; 
        	// The drop is reported as completed whenever files are present, before add has
        	// finished or succeeded.
        	if (dragboard.hasFiles()) { 
        		add(dragboard.getFiles());   
                success = true; 
            } 
        
            event.setDropCompleted(success);
            event.consume();  
        
        }
		@Override
		public final void handle( final DragEvent event ) {
           handleDroppedFiles( event );
        }
		
		
	};
	
	
    EventHandler<KeyEvent>  handleKeyPressed = new EventHandler<KeyEvent>(){ 
        private void handleKeyShortcut(KeyEvent event){ 
    		
	     	// Alt+Enter inserts a line break and grows the box by 30 while the result stays under
	     	// 150. For example, a height of 90 gives a minimum of 120, and 120 gives 150, which is
	     	// not applied.
	     	if(event.isAltDown() && event.getCode().equals(KeyCode.ENTER)) { 
	     		 commentTextArea.appendText("\n");	
	     		 double newHeight = commentTextArea.getHeight()+30; 
	     		 //show the new longer textarea up to the max height
	     		 if(newHeight < 150){
	     			 commentTextArea.setMinHeight(newHeight);		 
	     		 } 
	     	} else if(event.getCode().equals(KeyCode.ENTER)) { 
	     		
	     		//capture the caret position
	     		int caretPosition = commentTextArea.getCaretPosition(); 
	     		//return the current text in the comment
	     		String comment = commentTextArea.getText(); 
	     		//delete out the newline char so we don't have doubles
	     		StringBuilder buffer = new StringBuilder(comment);
	     		// Removes the character just before the caret, which is expected to be the newline
	     		// that Enter put there, and then sends the text.
	     		buffer.deleteCharAt(caretPosition-1);
	     		comment = buffer.toString();
	     		commentTextArea.replaceText(comment); 
	     		sendChat(null);
	     	} else if(event.isControlDown() && event.getCode().equals(KeyCode.V)) { 
	    		//paste
	    		Clipboard clipboard = Clipboard.getSystemClipboard();
	    		// Files and an image on the clipboard are handled one after the other, so one
	    		// paste can produce attachments from both.
	    		if(clipboard.hasFiles()){ 
	    			add(clipboard.getFiles());
	    		} 
	    		
	    		if(clipboard.hasImage()){ 
	    			try{
		    			Image image = clipboard.getImage();
		    			//save image to file. Then call add on the image file
		    		    BufferedImage bImage = SwingFXUtils.fromFXImage(image, null);			    		    
		    		    // The pasted image goes to the space's download folder, which is created
		    		    // when missing. The file name uses the current milliseconds, so two pastes
		    		    // in the same millisecond would share a name.
		    		    File storeFolder = DesktopApp.getInstance().getService().getDownloadService().getDownloadSpaceFolder(chat.get( ISpace.OWNER ), chat.get( ISpace.SUBJECT ), chat.get( ISpace.SPACEID ) );
		    		    if(!storeFolder.exists()){
		    		    	storeFolder.mkdirs();
		    		    }
		    		    // Checked again because mkdirs can fail. In that case the image is
		    		    // silently not attached.
		    		    if(storeFolder.exists()){
		    		    	File clipboardFile = new File(storeFolder, "clipboard-" + System.currentTimeMillis() + ".png"); 
		    		    	ImageIO.write(bImage, "png", clipboardFile); 
		    		    	
		    		    	List<File> attachments = new ArrayList<File>();
		    		    	attachments.add(clipboardFile);
		    		        add(attachments); 
		    		    }  
	    			} catch(Exception ex){
	    				DesktopApp.showError(RB.getString("Message send failed") + ex.getMessage());
	    			}
	    		} 
	    		
	     	}
        }
		@Override
		public final void handle( final KeyEvent event ){
           handleKeyShortcut( event );
        }
    	
    }; 
    
    //if enter was pressed in the text box, send the message
    EventHandler<KeyEvent> handleTextAreaEnterPressed = new EventHandler<KeyEvent>(){ 
        private void handleEnterKey(KeyEvent event){ 
        	if(event.getCode().equals(KeyCode.ENTER)) { 
        		sendChat(null);                   
        	}
         }
		@Override
		public final void handle( final KeyEvent event){
           handleEnterKey( event );
        }
    	
    }; 
 
	
    /**
     * Directories in the list are expanded into the files beneath them by the FileService helper.
     * The LinkedHashMap keeps the order in which files are found, and a key the helper produces
     * twice keeps only one file.
     */
    public void add(List<File> filesList){
    	/**
    	 * First check if any items in the list are directories. If yes, add all files in directory to the filesList
    	 */
		Map<String, File> files = new LinkedHashMap<String, File>();     		    			
		for(File file: filesList){
			FileService.getRelativeFilePathsRecursive("", file, files );
		}
		List<File> attachments = new ArrayList<File>();
		for(File file: files.values()){
			attachments.add(file);
		}
		try {
			// The callback must have been set with setCallBack. Any exception here is shown as
			// an error, and the files are then not reported.
			List<ChatMessage> qmessages = this.process(attachments);  
			// Exceptions from the callback are caught and shown as send errors, like those from
			// process.
			callback.handleEvent(ViewEvents.ViewEventType.QUICK_MESSAGE_ADDED, qmessages );
		} catch (Exception e1) {
			DesktopApp.showError(RB.getString("Message send failed") + e1.getMessage());
		}
    }
    
    
	/**
	 * Must be called before any send, paste, drop or attach, since those paths call the callback
	 * directly.
	 */
	public void setCallBack(ICallback<ViewEvents.ViewEventType, Object> callback) {
		this.callback = callback; 
	}
	
	
    /**
     * A cancelled chooser returns null, and process then gives an empty list, so the callback
     * still receives QUICK_MESSAGE_ADDED with no messages. Failures here are only printed, not
     * shown to the user.
     */
    @FXML private void openFiles(ActionEvent event){ 
    	try{
            List<ChatMessage> qmessages = this.process(fileChooser.showOpenMultipleDialog(DesktopApp.getPrimaryStage()));  
			callback.handleEvent(ViewEvents.ViewEventType.QUICK_MESSAGE_ADDED, qmessages ); 
		} catch (Exception e) {
			e.printStackTrace();
		}
    } 
    
    /**
     * Returns one ChatMessage per file whose length is strictly below the remaining licence data.
     * Larger files are skipped with an error naming the remaining amount, and a failing file is
     * reported without stopping the loop.
     */
    private List<ChatMessage> process(List<File> attachments) throws IOException {     	 
    	 
    	   List<ChatMessage> messages = new LinkedList<ChatMessage>();
    	   if (attachments != null ) {   
    		   // Read once before the loop, so several files each under the limit are all accepted
    		   // even when their total is above it.
    		   Long licenseDataRemaining = DesktopApp.getService().getLicenseService().getLicenseRemainingData();
           
    		   // The same text becomes the comment on every file message; the text area is not
    		   // cleared here.
    		   String comment = commentTextArea.getText();
    		   for ( File file : attachments ) { 
				    
    			       try { 
							//check quota for device's remaining data. If file's length is past quota then don't add it to the chat 
		    			   long fileLength = file.length();
		    			   if(fileLength < licenseDataRemaining){
							    //make image smaller if needed 
							    file = ImageScaler.scaleImage(file, null, 1280, 960, ImageFormats.ImageFormat.JPG );		    			   
							    messages.add( new ChatMessage( spaceid,  new NumberUtil().getUniqueId(), DesktopApp.getInstance().getService().getUserService().getSelfID(), DesktopApp.getInstance().getService().getNetworkService().getSelfDeviceID(), comment, (byte) 1,  file, FileService.getFILEID(file, ""), System.currentTimeMillis()));		    			   
		    			   } else{
							//sorry you are out of data, please upgrade
							DesktopApp.showError( RB.getString("eldanex.error.license1") + IOService.bytesToFriendlyString( licenseDataRemaining ) + " " + RB.getString("license.label.left") + RB.getString("eldanex.error.license2") );
						}
    			       } catch(Exception ex){
    			    	   DesktopApp.showError(RB.getString("Message send failed") + ex.getMessage());
    			       }
				 
    		   }
    	   }
    
		   return messages;
    }
	

    @FXML final void sendChat(ActionEvent event) { 
        try{    
        	final List<ChatMessage> messages = new LinkedList<ChatMessage>();      	
      	   	// Because of the trim, text made only of whitespace or newlines counts as empty and
      	   	// sends nothing.
      	   	String comment = commentTextArea.getText().trim();
      	
      	   	//only a non-empty comment is sent
      	   	if(comment==null || comment.isEmpty() || comment.equals("\n")) {
      	   		//nothing to send
      	   	} else { 
      	    
      	    	// A text-only message has null for both file and file id.
      	    	messages.add( new ChatMessage( spaceid,  new NumberUtil().getUniqueId(),  DesktopApp.getInstance().getService().getUserService().getSelfID(), DesktopApp.getInstance().getService().getNetworkService().getSelfDeviceID(), comment, (byte) 1,  null, null, System.currentTimeMillis()));		    			   
         	    		    
      	    	callback.handleEvent(ViewEvents.ViewEventType.QUICK_MESSAGE_ADDED, messages );	        		   
      	   	}  //end else
      	   	// The text is cleared and the height reset to 30 even when nothing was sent.
      	   	commentTextArea.replaceText("");
      	   	commentTextArea.requestFocus(); 
	   	    commentTextArea.setMinHeight(30);  
        } catch(Exception ex){
        	DesktopApp.showError(RB.getString("Message send failed") + ex.getMessage());
        }
    	
    }
    

	@Override
	public void onCreate(Object data) { 
		// Data must be a Map of strings holding at least SPACEID; other keys are read later by the
		// paste handler.
		chat = (Map<String, String>)data;
		spaceid = chat.get( ISpace.SPACEID );		 
	}
 
	@Override
	public void refresh(Object data) {
		
	}
	
    /**
     * Hides or shows the whole input bar, not only the text area.
     */
    public void setVisible(boolean visible) {  
    	quickMessageMainView.setVisible(visible); 
    }
    
    //compute highlighting
    // spell checking is used on TextArea.
	private StyleSpans<Collection<String>> computeHighlighting(String text) {
        // count words from beginning of text
        // if a spelling match, ignore (default highlighting)
        // if not a match, then highlight from prior end to end of this word
        // thus span includes whitespace between words

        //if the word is purely numeric, ignore it
        
        StyleSpansBuilder<Collection<String>> spansBuilder
                = new StyleSpansBuilder<>();
        // Word boundaries come from the default-locale BreakIterator. Each segment that starts
        // with a letter or digit is checked in lower case, and the other segments stay unstyled.
        BreakIterator iterator = BreakIterator.getWordInstance();
        iterator.setText(text);
        int lastWordMatchEnd = 0;
        int lastWordStart = iterator.first();
        int lastWordEnd;
        while (lastWordStart != BreakIterator.DONE) {
           lastWordEnd = lastWordStart;
           lastWordStart = iterator.next();
           if (lastWordStart != BreakIterator.DONE
                   && Character.isLetterOrDigit(text.charAt(lastWordEnd))) {
               String word = text.substring(lastWordEnd, lastWordStart).toLowerCase();
               if (isHiglighted(word)) {
                   // An unstyled span covers the gap since the last underlined word and is
                   // followed by the underlined word. For "helo world" with only "world" known,
                   // this gives spans of 0, then 4 underlined, then a final unstyled span of 6.
                   spansBuilder.add(Collections.emptyList(), lastWordEnd - lastWordMatchEnd);
                   spansBuilder.add(Collections.singleton("underlined"), lastWordStart - lastWordEnd);
                   lastWordMatchEnd = lastWordStart;
               }
           }
        }
        // Closes with an unstyled span to the end of the text, so the span lengths always add up
        // to text.length(); empty text gives a single span of 0.
        spansBuilder.add(Collections.emptyList(), text.length() - lastWordMatchEnd);
        return spansBuilder.create();
    }

    // loads the spell checking word list from the bundled resource
    // spellchecking.dict
    private void loadDictionary() {
        // Reads one word per line with the platform default charset. On any failure the stack
        // trace is printed and the set holds only the words read so far, so more words get
        // underlined.
        try (InputStream is = DesktopApp.class.getResourceAsStream("/resources/spellchecking.dict");
             BufferedReader in = new BufferedReader(new InputStreamReader(is))) {
            String word;
            while ((word = in.readLine()) != null) {
                dictionary.add(word);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Matches only whole runs of ASCII digits: "2024" is true, while "4th" is false and may still
     * be underlined.
     */
    private boolean isDigit(String word){
    	if(word.matches("\\d+")){
    		return true;
    	} else{
    		return false;
    	}
    }
    
    private boolean isHiglighted(String word){
        // A word is underlined when it is not in the dictionary and is not made only of digits.
        if (dictionary.contains(word) == false && isDigit(word)==false) {
        	return true;
        }
        return false;
    }
  
}
