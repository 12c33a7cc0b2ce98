package org.galvirio.ccs.subsystems.refrig.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 *	Main panel for Refrigeration GUI. It is made out of a JPanel containing the table
 * and control panel.
 *
 */
public class RefrigAssembly extends javax.swing.JPanel {

	RefrigTrendingTable table;
	RefrigControlPanel controls;
	
	/** Creates new form RefrigAssembly */
	public RefrigAssembly( RefrigGUISubsystem refrigGui ){
		// The BorderLayout must be installed before the add calls, because JPanel's default
		// FlowLayout would ignore the CENTER/SOUTH constraints.
		initComponents();
		
		table = new RefrigTrendingTable( refrigGui );
		add( table, BorderLayout.CENTER );
		 
		controls = new RefrigControlPanel( refrigGui );
		add( controls, BorderLayout.SOUTH );
	}

	public RefrigTrendingTable getTrendingTable(){
		return table;
	}
	
	public RefrigControlPanel getControlPanel(){
		return controls;
	}
	
	/** This method is called from within the constructor to
	* initialize the form.
	*/
	private void initComponents() {
		setLayout(new BorderLayout());
		}

}
