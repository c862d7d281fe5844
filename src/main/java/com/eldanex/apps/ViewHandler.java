package com.eldanex.apps;

import javafx.scene.Node;

/**
 * Gives access to the nodes of a view.
 */
public interface ViewHandler
{
	/**
	 * Possible outcomes of an operation
	 */
	public enum Outcome
	{
		SUCCESS,
		MANUAL,
		FAILED
	}

	/**
	 * Sets the top node.
	 * @param node The node to set
	 */
	public void setTopNode(Node node);
	
	/**
	 * Sets the bottom node.
	 * @param node The node to set
	 */
	public void setBottomNode(Node node);
	
	/**
	 * Gets the content node
	 * @return The content node
	 */
	public Node getContentNode();
	
	/**
	 * Sets the side node.
	 * @param node The node to set
	 */
	public void setSideNode(Node node);
	
	/**
	 * Reloads the view
	 * @throws Exception
	 */
	public void reload() throws Exception;
}
