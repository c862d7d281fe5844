package com.eldanex.apps;

import javafx.fxml.Initializable;
import javafx.scene.Parent;

/***
 * Description: This object contains the references to the loaded fxml view node & also to the fxml controller object.
 *  
 *  Both the loaded view node and fxml controller object are matched to check if an fxml view is already loaded.
 *  Equals method and hashCode methods are overriden to verify this in non-identical manner.
 ***/

public final class FxmlViewHolder
{
	//Root node of the loaded fxml view
	public Parent parent;
	//Fxml controller of the fxml view
	public Object controller;

	public FxmlViewHolder(Parent parent, Object controller)
	{
		this.parent = parent;
		this.controller = controller;
	}		
	
	//Check whether the instance is of fxml root node & matches with this object root node
	//Or it is of fxml controller instance & matches with this object fxml controller
	//Else return default object equals check
	@Override
	public final boolean equals( Object obj )
	{
	    // equals matches a Parent or an Initializable, not another holder, so the relation is not
	    // symmetric.
	    if (obj instanceof Parent)
	    {
	    	return Parent.class.cast(obj).equals(parent);
	    }
	    else if (obj instanceof Initializable)
	    {
	    	// controller must be non-null when comparing against a controller.
	    	return controller.equals(obj);
	    }
	    else
	    {
	    	// Falls back to Object.equals, so two holders are equal only when they are the same
	    	// instance.
	    	return super.equals(obj);
	    }
	}
	
	@Override
	public final int hashCode()
    {
        // The hash comes from parent alone, so parent must be non-null.
        return parent.hashCode();
    }

}
