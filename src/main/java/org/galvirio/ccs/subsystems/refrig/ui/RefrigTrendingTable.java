/*
 * Shows the refrigeration channels in a JTable, one row per channel, and turns edits of the limit
 * cells into limit commands. Bus-thread calls such as updateTableModel, updateTableValue and
 * configurationSaved only queue Runnables on the Swing thread, where the rows, values and limits
 * of the current TrendingTableModel change. The model keeps a channel object beside each row and a
 * list of limits edited since the last save; the renderers read these to color values red or green
 * and to highlight edited limits in bold blue. A save status clears that list and disables the
 * limits button that an edit enabled.
 */
package org.galvirio.ccs.subsystems.refrig.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.galvirio.ccs.bus.ValueNotification;
import org.galvirio.ccs.subsystems.refrig.data.RefrigChannel;
import org.galvirio.ccs.subsystems.refrig.status.RefrigChannelLimitStatus;
import org.galvirio.ccs.subsystems.refrig.status.RefrigTrendingStatus;
import org.galvirio.ccs.subsystems.refrig.status.RefrigTrendingSummaryStatus;
import org.galvirio.ccs.subsystems.refrig.utils.RefrigUtils;

/**
 * Panel holding the JTable for the refrigeration trending data.
 *
 */
@SuppressWarnings("serial")
public class RefrigTrendingTable extends javax.swing.JPanel implements TableModelListener {
	
	/**
	 * Column headers; their order must match the *_IND constants and the model's types and canEdit
	 * arrays.
	 */
	static final String[] columnNames = { "Description",
                                      "Value",
                                      "Units",
                                      "Low Limit",
                                      "High Limit",
                                      "Name" };
	
	static final int DESCRIPTION_IND = 0;
	static final int VALUE_IND = 1;
	static final int UNITS_IND = 2;
	static final int LOW_LIMIT_IND = 3;
	static final int HIGH_LIMIT_IND = 4;
	static final int NAME_IND = 5;
	
	RefrigGUISubsystem refrigGui;

	/** Creates new form RefrigTrendingTable */
	public RefrigTrendingTable( RefrigGUISubsystem refrigGui ) {
		initComponents();
		// Renderers and tableChanged compare view column indexes with the *_IND constants, which
		// holds only while columns cannot be moved.
		jTable1.getTableHeader().setReorderingAllowed( false );
		// Registers on the first model only; ResetTrendingTableModel registers again on each
		// replacement model.
		jTable1.getModel().addTableModelListener( this );
		
		this.refrigGui = refrigGui;
	}
	
	RefrigGUISubsystem getRefrigGui(){
		return refrigGui;
	}

	/** This method is called from within the constructor to
	* initialize the form.
	*/
	private void initComponents() {
		jScrollPane1 = new JScrollPane();
		jTable1 = new JTable();

		setLayout(new BoxLayout( this, BoxLayout.LINE_AXIS ) );

		jTable1.setModel( new TrendingTableModel() );

		jScrollPane1.setViewportView(jTable1);

		add(jScrollPane1);
	}

	public void updateTableModel( RefrigTrendingSummaryStatus status ) {
		// Called from the bus thread, so each update is queued with invokeLater and runs on the
		// Swing thread in call order.
		SwingUtilities.invokeLater( new UpdateTrendingTableModel( status ) );
	}

	public void updateTableValue( RefrigTrendingStatus status ){
		SwingUtilities.invokeLater( new UpdateTrendingTable( status ) );
	}

	public void updateTableValue( RefrigChannelLimitStatus status ){
		SwingUtilities.invokeLater( new UpdateTrendingTableLimits( status ) );
	}

	public void tableChanged( TableModelEvent e ){
		
		// Row inserts from addRow report all columns (-1), so they fall outside the limit check
		// below.
		int column = e.getColumn(); 
		
		//take into account only changes from limits cells
		if( column == LOW_LIMIT_IND || column == HIGH_LIMIT_IND ){
			
			int row = e.getFirstRow();
	    	TrendingTableModel model = ( TrendingTableModel ) e.getSource();

	    	Object cell = model.getValueAt( row, column );
	    	// The channel still holds the limit last confirmed by the refrigeration, because a
	    	// user edit changes only the cell.
	    	double actualValue = column == LOW_LIMIT_IND ? model.getLowLimit( row ) : model.getHighLimit( row );
	    	// An emptied cell holds null and goes back to the stored limit.
	    	if( cell == null ){
	    		// Writing the stored value back fires this method again, and that second pass
	    		// finds no difference and sends nothing.
	    		model.setValueAt( actualValue, row, column );
	    		return;
	    	}
	    	// Limit columns are typed Double, so an edited cell holds a Double.
	    	double insertedValue = ( Double ) cell;
	    	
	    	//compare to initial value if it's different we have an actual change.
	    	if( insertedValue != actualValue ){
	    		// Example: the stored low limit of row 2 is 3.0 and the user types 5.0, so
	    		// submitLimit(2, 5.0, true) is sent and the limits button is enabled; the channel
	    		// keeps 3.0 until a limit status arrives.
	    		refrigGui.submitLimit( row, insertedValue, column == LOW_LIMIT_IND );
	    		
	    		SwingUtilities.invokeLater( new UpdateLimitsButton( true ) );
	    	}
		}
	}
	
	public void resetTrendingTableModel(){
		SwingUtilities.invokeLater( new ResetTrendingTableModel() );
	}
	
	/**
	 * Installs a fresh empty model, which drops all rows and the changed-limit list; the renderers
	 * stay on the table.
	 */
	class ResetTrendingTableModel implements Runnable{
		ResetTrendingTableModel(){
			
		}
		
		public void run(){
			TrendingTableModel model = new TrendingTableModel();
			// A new model has no listeners, so limit edits would be ignored without this.
			model.addTableModelListener( RefrigTrendingTable.this );
			jTable1.setModel( model );
		}
	}

	/**
	 * Table model whose row i is backed by dataChannels.get(i); addTrendingRow keeps both in step,
	 * and every channel access here assumes the row index is valid.
	 */
	class TrendingTableModel extends DefaultTableModel{
		
		ArrayList<Boolean> isValueWithinLimits;
		ArrayList<RefrigChannel> dataChannels;
		ArrayList<RefrigChangedLimit> changedLimits;
		
		/**
		 * Value is typed with the TrendingValue marker so the table picks
		 * TrendingTableCellRenderer for it, and the limit columns are Double so they get
		 * LimitsCellRenderer and numeric editing.
		 */
		Class[] types = new Class[] { java.lang.String.class, TrendingValue.class,
                                    java.lang.String.class, java.lang.Double.class,
									java.lang.Double.class, java.lang.String.class
                        };
    	/**
    	 * Only the two limit columns can be edited.
    	 */
    	boolean[] canEdit =  { false, false, false, 
				               true, true, false };

		public TrendingTableModel(){
			// Starts with the column headers and zero rows.
			super( columnNames, 0 );
			
			isValueWithinLimits = new ArrayList();
			dataChannels = new ArrayList();
			changedLimits = new ArrayList();
		}

		void addTrendingRow( RefrigChannel chan ){
			addRow( new Object[]{ chan.getDescription(), new Float( chan.getValue() ), chan.getUnits(),
                               	new Double( chan.getLowLimit() ), new Double( chan.getHighLimit() ), chan.getName() } );
			dataChannels.add( chan );
		}

	    public Class getColumnClass( int columnIndex ) {
	        return types[columnIndex];
	    }

	    public boolean isCellEditable( int rowIndex, int columnIndex ){
	    	return canEdit[ columnIndex ];
	    }

	    public void setIsValueWithinLimits( int rowIndex, boolean isWithinLimits ){
	    	// Stored in the channel, where TrendingTableCellRenderer reads it back to color the
	    	// Value cell.
	    	dataChannels.get( rowIndex ).setIsWithinLimits( isWithinLimits );
	    }

	    public boolean getIsValueWithinLimits( int rowIndex ){
	    	return dataChannels.get( rowIndex ).getIsWithinLimits();
	    }

	    public int getChannelBitNum( int rowIndex ){
	    	return dataChannels.get( rowIndex ).getStateBit();
	    }

	    //when setting a new limit, store it in the channel and the table
	    //and record it as a changed limit
	    public void setLowLimit( int rowIndex, double value ){
	    	// The channel is updated before the cell, so the event fired by setValueAt finds no
	    	// difference in tableChanged and is not sent back as a command.
	    	dataChannels.get( rowIndex ).setLowLimit( value );
	    	setValueAt( value, rowIndex, LOW_LIMIT_IND );
	    	// Recording the change makes LimitsCellRenderer highlight the cell until
	    	// clearChangedLimits runs; a limit set twice is recorded twice.
	    	changedLimits.add( new RefrigChangedLimit( rowIndex, value, true ) );
	    }
	    
	    public void setHighLimit( int rowIndex, double value ){
	    	dataChannels.get( rowIndex ).setHighLimit( value );
	    	
	    	setValueAt( value, rowIndex, HIGH_LIMIT_IND );
	    	changedLimits.add( new RefrigChangedLimit( rowIndex, value, false ) );
	    }

	    public double getLowLimit( int rowIndex ){
	    	return dataChannels.get( rowIndex ).getLowLimit();
	    }

	    public double getHighLimit( int rowIndex ){
	    	return dataChannels.get( rowIndex ).getHighLimit();
	    }
	    
	    public void addChangedLimit( RefrigChangedLimit changedLimit ){
	    	changedLimits.add( changedLimit );
	    }
	    
	    public List<RefrigChangedLimit> getChangedLimits(){
	    	return changedLimits;
	    }
	    
	    public boolean hasLimitChanged( int row, int column ){
	    	Iterator iterator = changedLimits.iterator();
	    	
	    	while( iterator.hasNext() ){
	    		RefrigChangedLimit limit = ( RefrigChangedLimit ) iterator.next();
	    		// Parsed as (column == LOW_LIMIT_IND) == isLowLimit, so an entry must match the
	    		// row and the kind of limit: for row 2 in the high-limit column, an entry (2, x,
	    		// false) gives false == false and matches.
	    		if( limit.getIndex() == row && column == LOW_LIMIT_IND == limit.isLowLimit() )
	    			return true;
	    	}
	    	return false;
	    }
	    
	    public void clearChangedLimits(){
	    	changedLimits.clear();
	    }
	}
	
	public void configurationSaved(){
		SwingUtilities.invokeLater( new ConfigurationSaved() );
	}

	/**
	 * Empty marker type used as the Value column class so that column gets its own renderer.
	 */
	class TrendingValue {

	}

	class UpdateTrendingTable implements Runnable {
		RefrigTrendingStatus s;

		UpdateTrendingTable( RefrigTrendingStatus s ) {
			this.s = s;
		}

		public void run() {
			TrendingTableModel model = ( TrendingTableModel ) jTable1.getModel();
			// Each row is matched to notifications by the channel name in the Name column; a row
			// with no matching notification keeps its old value.
			for ( int i = 0; i < model.getRowCount(); i++ ) {
				
				String channelName = ( String ) model.getValueAt( i, NAME_IND ); 
				
				for( ValueNotification vn : s.getListOfValues() ){
					if ( vn.getName().equals( channelName ) ) {
						model.setValueAt( vn.getData(), i, VALUE_IND );
						// The within-limits flag is derived by RefrigUtils from the row's state
						// bit and the refrigeration state carried in the status.
						model.setIsValueWithinLimits( i, RefrigUtils.isChannelWithinLimits( model.getChannelBitNum( i ), s.getRefrigState() ) );
					}
				}
			}
		}
	}
	
	class UpdateTrendingTableLimits implements Runnable {
		RefrigChannelLimitStatus s;

		UpdateTrendingTableLimits( RefrigChannelLimitStatus s ) {
			this.s = s;
		}

		public void run() {
			TrendingTableModel model = ( TrendingTableModel ) jTable1.getModel();
			
			//type 1 is a high limit, anything else a low limit
			if( s.getType() == 1 )
				model.setHighLimit( s.getIndex(), s.getValue() );
			else
				model.setLowLimit( s.getIndex(), s.getValue() );
				
		}
	}
	
	class UpdateTrendingTableModel implements Runnable {
		RefrigTrendingSummaryStatus s;

		UpdateTrendingTableModel( RefrigTrendingSummaryStatus s ) {
			this.s = s;
		}

		public void run() {

			ArrayList<RefrigChannel> channelsArray = s.getChannelsArray();
			TrendingTableModel model = ( TrendingTableModel ) jTable1.getModel();

			Iterator iterator = channelsArray.iterator();
			while ( iterator.hasNext() ) {
				RefrigChannel chan = ( RefrigChannel ) iterator.next();
				// Rows are appended in the summary's order, so a row index equals the channel's
				// position there, which limit statuses and submitLimit rely on.
				model.addTrendingRow( chan );
			}

			// Registered per column class: TrendingValue covers the Value column and Double covers
			// both limit columns.
			jTable1.setDefaultRenderer( TrendingValue.class, new TrendingTableCellRenderer() );
			jTable1.setDefaultRenderer( Double.class, new LimitsCellRenderer() );
			
			jTable1.setAutoResizeMode( jTable1.AUTO_RESIZE_LAST_COLUMN );

			// set the column width according to datain
			for ( int i = 0; i < jTable1.getColumnCount(); i++ ) {

				// Each column gets the widest of its header and its cells plus 4 pixels: a header
				// 60 wide and a widest cell 85 wide give a preferred width of 89.
				DefaultTableColumnModel colModel = ( DefaultTableColumnModel ) jTable1.getColumnModel();
				TableColumn col = colModel.getColumn( i );
				int width = 0;

				// Get width of column header
				TableCellRenderer renderer = col.getHeaderRenderer();

				// A column without its own header renderer is measured with the header's default
				// one.
				if ( renderer == null ) {
					renderer = jTable1.getTableHeader().getDefaultRenderer();
				}

				Component comp = renderer.getTableCellRendererComponent( jTable1, col.getHeaderValue(), false, false, 0, 0 );

				width = comp.getPreferredSize().width;

				// Get maximum width of column data
				for ( int r = 0; r < jTable1.getRowCount(); r++ ) {
					// Cells are measured with the renderers that will draw them.
					renderer = jTable1.getCellRenderer( r, i );
					comp = renderer.getTableCellRendererComponent( jTable1, jTable1.getValueAt( r, i ), false, false, r, i );

					width = Math.max( width, comp.getPreferredSize().width );
				}

				// Add margin
				width += 4;

				// Set the width
				col.setPreferredWidth( width );
			}

		}
	}

	class LimitsCellRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {

			Component c = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
			TrendingTableModel model = ( TrendingTableModel ) table.getModel();
			
			//check if this is one of the limits columns
			if( ( column == LOW_LIMIT_IND || column == HIGH_LIMIT_IND ) && model.hasLimitChanged( row, column ) ){
				Font f = c.getFont();
				// Edited limits are drawn bold, two points larger and in blue.
				Font boldF = new Font( f.getName(), Font.BOLD, f.getSize() + 2 );
				c.setFont( boldF );
				c.setForeground( Color.blue );
			}
			else{
				// The renderer component is shared by all cells, so the color is set in both
				// branches; otherwise blue would carry over to later cells.
				c.setForeground( Color.black );
			}

			return c;
		}
	}

	class TrendingTableCellRenderer extends DefaultTableCellRenderer {

		public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {

			Component c = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
			TrendingTableModel model = ( TrendingTableModel ) table.getModel();

			// get model column name to see if it's Value column
			if ( table.getModel().getColumnName( column ).equals( columnNames[ VALUE_IND ] ) ) {

				// Red when the channel is outside its limits, green otherwise.
				Color color = model.getIsValueWithinLimits( row ) == false ? Color.red : Color.green;
				c.setBackground( color );
			} else {
				// Resets the shared component's background for any column other than Value.
				c.setBackground( Color.white );
			}

			return c;
		}

	}

	class UpdateLimitsButton implements Runnable {

		boolean enabled;
		
		UpdateLimitsButton( boolean enabled ) {
			this.enabled = enabled;
		}

		public void run() {
			// Reaches the control panel through the subsystem, whose layout is the RefrigAssembly.
			RefrigAssembly assembly = ( ( RefrigAssembly )getRefrigGui().getGuiLayout() );
			assembly.getControlPanel().getLimitsButton().setEnabled( enabled );
		}

	}

	class ConfigurationSaved implements Runnable{

		public void run() {
			RefrigAssembly assembly = ( ( RefrigAssembly )getRefrigGui().getGuiLayout() );
			assembly.getControlPanel().getLimitsButton().setEnabled( false );
			( ( TrendingTableModel ) jTable1.getModel() ).clearChangedLimits();
			// Clearing the list fires no model event, so the table is repainted to drop the
			// highlighting.
			jTable1.repaint();
		}
		
	}
	
	/**
	 * One edited limit awaiting save: the row, the new value and whether it is the low limit.
	 */
	class RefrigChangedLimit{
		int index;
		double value;
		boolean isLowLimit;
		
		RefrigChangedLimit( int index, double value, boolean isLowLimit ){
			this.index = index;
			this.value = value;
			this.isLowLimit = isLowLimit;
		}
		
		public int getIndex(){
			return index;
		}
		
		public boolean isLowLimit(){
			return isLowLimit;
		}
		
		public double getValue(){
			return value;
		}
	}
	
	// Variables declaration
	private JScrollPane jScrollPane1;
	/**
	 * Every model installed on this table is a TrendingTableModel, which the casts in this class
	 * rely on.
	 */
	private JTable jTable1;
	// End of variables declaration

}
