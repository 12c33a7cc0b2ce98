/*
 * Builds a Swing console for one metrology agent on the message bus. It shows stage position,
 * displacement readings and operating state, and it turns button presses and field entries into
 * commands for that agent or for its Positioner and Measurer parts. initGui must run first: it
 * lays out the panels, asks the agent for its displacement summing mode, and only then registers
 * for presence events. When the agent named metrology_dest connects, a filtered status listener is
 * added and the text fields are enabled; each MetrologyState status is handed to the Swing event
 * thread and copied into the fields by UpdateMetrologyStatus. The scan button and the plot action
 * read the same out_fln and fltimestamp, so both expand to the same file name.
 */
package org.galvirio.ccs.subsystem.metrology.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.NumberFormatter;

import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.AgentPresenceListener;
import org.galvirio.ccs.messaging.BusMessageFilterFactory;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.metrology.data.MetrologyConfig;
import org.galvirio.ccs.subsystem.metrology.data.MetrologyState;

/**
 * Serves as both a status listener and a presence listener, and ties both roles to the single
 * agent name in metrology_dest, so events about any other agent are ignored.
 */
public class MetrologyGUI  implements StatusMessageListener, AgentPresenceListener{

    /**
     * Bus name of the agent to command and watch. Commands to a part go to this name plus a slash
     * and the part, e.g. metrology/Positioner. The constructor, main and initGui each read it
     * again from a system property and fall back to metrology.
     */
    private String metrology_dest = "metrology";
    private long lastHeartBeat = 0;
    private long lastStateRequest = 0;
    private boolean enabled = false;
    /**
     * Template for the scan output file name, taken from a system property. fields fills the
     * ${TIMESTAMP} or ${timestamp} placeholder when a scan starts. Pressing Enter in tffln
     * replaces the template.
     */
    private String out_fln=System.getProperty("org.galvirio.ccs.metrology.scanfile", "Metrology_Scan_Data_${TIMESTAMP}.csv");

    private static final long serialVersionUID = -8352262068369045572L;
    private static final Map<Integer, String>pStateMap = new HashMap<Integer, String>();

    private static final String NB_SPACE="\u00a0";//non breakable space character
    private Toolkit toolkit = Toolkit.getDefaultToolkit();

    // FONTS & LABELS
    static final Font f   = new Font("Tahoma",Font.BOLD,14);
    static final Font bigf= new Font("Tahoma",Font.BOLD,16);
    /**
     * These labels and buttons are static, so every instance of this class shares them and shares
     * the listeners added to them.
     */
    private static final JLabel lbmetrology=new JLabel("Subsystem Status");
    private static final JLabel lbmetrologystate=  new JLabel("STATE");
    private static final JLabel lbmetrologyerr=new JLabel("ERRORS");
    private static final JButton btmetrologycfg=new JButton("RTM");
    private static final JButton btmetrologylaser=new JButton("LASER ON");
    private static final JButton btmetrologyabrt=new JButton("ABORT SCAN!");
    private static final JButton btmetrologyack=new JButton("ACKNWLDG ERRS");
    private static final JButton btmetrologyenableaxes=new JButton("ENABLE AXES");
    private static final JLabel lbmetrologyscantyp=new JLabel("SCAN TYPE");
    private static final JLabel lbPosition=  new JLabel("Aerotech");
    private static final JLabel lbPosState=  new JLabel("State");
    private static final JLabel lbPosX=  new JLabel("X (mm)");
    private static final JLabel lbPosY=  new JLabel("Y (mm)");
    private static final JLabel lbPosZ=  new JLabel("Z (mm)");
    private static final JLabel lbPosXSet=  new JLabel("Set X (mm)");
    private static final JLabel lbPosYSet=  new JLabel("Set Y (mm)");
    private static final JLabel lbPosZSet=  new JLabel("Set Z (mm)");
    private static final JLabel lbPosSpeed=  new JLabel("Set Speed");
    private static final JLabel lbKey=  new JLabel("Keyence");
    private static final JLabel lbKeyState=  new JLabel("State");
    private static final JLabel lbKey1=  new JLabel("Head1 (mm)");
    private static final JLabel lbKey2=  new JLabel("Head2 (mm)");
    private static final JLabel lbKeynsamp=  new JLabel("Cycle Mode");
    private static final JLabel lbKeymode=  new JLabel("Surface Mode");
    private static final JLabel lbJoySpeed= new JLabel("Speed");
    private static final JLabel lbJoy= new JLabel("step (mm):");
    private static final JButton btKeyDSP=new JButton("DispSumMode");
    private static final JButton btKeySS=new JButton("StepScanMode");
    private static final JButton btJoyFL1=new JButton("up");
    private static final JButton btJoyFL2=new JButton("down");
    private static final JButton btJoyFL3=new JButton("left");
    private static final JButton btJoyFL4=new JButton("right");
    private static final JButton btJoyFL5=new JButton("left 5 steps");
    private static final JButton btJoyFL6=new JButton("right 5 steps");
    private static final JButton btJoyFL7=new JButton("up 5 steps");
    private static final JButton btJoyFL8=new JButton("down 5 steps");
    private static final JButton btJoyFL9=new JButton("home");
    private static final JButton btJoyFL10=new JButton("step in");
    private static final JButton btJoyFL11=new JButton("step out");
    private static final JButton btacqimage=new JButton("PERFORM SURFACE SCAN");
    private static final JButton btreps=new JButton("do reps");
    private static final JButton btplot=new JButton("plot");
    private static final JLabel lbfln=new JLabel("filename:");
    /**
     * Holds the scan file template. Its text is copied into out_fln only when Enter is pressed in
     * the field.
     */
    private final JFormattedTextField  tffln  = new JFormattedTextField();
    private static final JLabel lbconfig=new JLabel("Configuration");
    /**
     * Bottom message line. It starts as a non-breaking space so the label has a line of height
     * before display first writes to it.
     */
    private final JLabel lbMessage=new JLabel(NB_SPACE);

    //PANELS
    private final JPanel panel=           new JPanel();
    private final JPanel metrologyPanel= new JPanel();
    private final JPanel posPanel=        new JPanel();
    private final JPanel dispPanel=     new JPanel();
    private final JPanel joyPanel=        new JPanel();
    private final JPanel extPanel =      new JPanel();

    //FORMATS
    private final NumberFormatter fmt5=  new NumberFormatter(new DecimalFormat("####0"));
    /**
     * Shows one to three decimals, e.g. 12.3456 as 12.346 and 2 as 2.0. The format above shows
     * whole numbers with no grouping.
     */
    private final NumberFormatter fmt5d=  new NumberFormatter(new DecimalFormat("###0.0##"));
    /**
     * Scientific form with a two-digit exponent, e.g. 0.000123 shows as 1.23E-04.
     */
    private final NumberFormatter fmt5e=  new NumberFormatter(new DecimalFormat("0.0###E00"));

    //TEXTFIELDS:
    private final JFormattedTextField
            tfState=       new JFormattedTextField(),
            tfErr=         new JFormattedTextField(),
            tfAcqTyp=     new JFormattedTextField(),
            tfPosXState=   new JFormattedTextField(),
            tfPosX=       new JFormattedTextField(),
            tfPosY=       new JFormattedTextField(),
            tfPosZ=       new JFormattedTextField(),
            tfJoy=        new JFormattedTextField(fmt5d),
            tfPosXSet=    new JFormattedTextField(fmt5d),
            tfPosYSet=    new JFormattedTextField(fmt5d),
            tfPosZSet=    new JFormattedTextField(fmt5d),
            tfJoySpeed=   new JFormattedTextField(fmt5d),
            tfPDI=        new JFormattedTextField(fmt5e),
            tfKeyState=   new JFormattedTextField(),
            tfKey1=       new JFormattedTextField(fmt5d),
            tfKey2=      new JFormattedTextField(fmt5d),
            tfKeynsamp=   new JFormattedTextField(fmt5),
            tfKeymode=    new JFormattedTextField(fmt5),
            tfKeyTacq=   new JFormattedTextField(fmt5d);
    /**
     * Fields of the repetitions window. They are created once and reused by every window btreps
     * opens, so values entered earlier stay in them.
     */
    JFormattedTextField
            tfnreps=    new JFormattedTextField(fmt5),
            tfperiod=   new JFormattedTextField(fmt5d),
            tfrepfln=   new JFormattedTextField();

    //COLORS:
    static final Color RED=new Color(150,0,0),
                        GREEN=new Color(0,150,0),
                        BLUE=new Color(0,0,150),
                        WHITE=new Color(150,150,150),
                        YELLOW=new Color(200,200,0),
                        BLACK=new Color(0,0,0),
                        GREY=new Color(80,80,80);
    /**
     * Color lookup by name, in both lower and upper case. empty maps to WHITE, which is defined as
     * a mid grey (150,150,150).
     */
    private static final Map<String, Color> typeMap=new HashMap<String, Color>();


    private javax.swing.JFrame pl        = null;
    private javax.swing.JFrame plcfg     = null;
    private javax.swing.JFrame frmreps   = null;


    /**
     * Scan mode used when the scan button is pressed. btKeySS steps it through the ScanMode values
     * by ordinal, modulo 3.
     */
    MetrologyConfig.ScanMode SSmode = MetrologyConfig.ScanMode.StepScan;
    /**
     * Ordinal into Displacement_Summing_Modes. initConfigs sets it from the agent, and btKeyDSP
     * advances it modulo 4.
     */
    private int DSPmode = MetrologyConfig.Displacement_Summing_Modes.NormalDispSum.ordinal();
    /**
     * Wall-clock milliseconds of the last scan start. It is zero until a scan starts, so a plot
     * made before any scan expands the file name with a time of zero.
     */
    private long fltimestamp = 0;

    public enum onOff{OFF,ON};
    /**
     * Step size in mm for the jog buttons. Single-step buttons send plus or minus stepScale and
     * the five-step buttons send plus or minus 5*stepScale, e.g. 0.2 gives moves of 0.2 and 1.0.
     */
    private double stepScale=1.0;

    /**
     * Only the config list window changes this. It reaches the agent through setCfgState just
     * before each scan starts.
     */
    private int cfgstate = MetrologyConfig.configuration_states.RTM.ordinal();//index of the current config state
    private int nreps  = 100; //number of repetitions
    private double period=1.0; //period between readings
    private String RepFln=System.getProperty("org.galvirio.ccs.metrology.repfile", "repetitions.dat"); //filename for repetitions data storage

    /**
     * Starts true to match the LASER ON label. The laser button flips it after each send.
     */
    private boolean laserstate = true; //state of Ketyence laser
    boolean shstate = false; //state of shutter
    String lastpath=""; // lastpath for file choosers
    /**
     * Cleared after the first non-null status. Cycle mode, surface mode and speed are therefore
     * copied from the agent once, and later user edits are not overwritten.
     */
    private boolean first=true; //first pass through updater
    /**
     * Guards the three repetition field listeners, which sit on reused fields. Without it, each
     * opening of the window would add another listener, and one Enter would run each handler
     * several times.
     */
    private boolean repsListeners=false; //repetition field listeners already added

    /**
     * Bus connection used for presence events, the status subscription and every command. It must
     * be non-null before initGui runs.
     */
    private final AgentMessagingLayer agentMessagingLayer;
    private final Logger log = Logger.getLogger(MetrologyGUI.class.getName());

    static{
        //wel-behaved entries
        typeMap.put("red", RED);
        typeMap.put("green",GREEN);
        typeMap.put("blue", BLUE);
        typeMap.put("yellow", YELLOW);
        typeMap.put("empty",WHITE);
        typeMap.put("RED", RED);
        typeMap.put("GREEN",GREEN);
        typeMap.put("BLUE", BLUE);
        typeMap.put("YELLOW", YELLOW);
        typeMap.put("EMPTY",WHITE);
    }


    /**
     * Only stores the bus layer and reads the agent name. No components are built until initGui.
     */
    public MetrologyGUI(AgentMessagingLayer agentMessagingLayer){
        System.out.println("MetrologyGUI: Retrieving metrology name on the bus from property lsst.ccs.metrology.metrologyguidest");
        metrology_dest = System.getProperty("lsst.ccs.metrology.metrologyguidest","metrology");
        this.agentMessagingLayer=agentMessagingLayer;
    }



  /**
   * Wraps the panel in its own window. Closing the window ends the JVM because of EXIT_ON_CLOSE.
   * It still needs the bus layer passed to the constructor, because initGui registers with it.
   */
  public void main ( String[] args ) throws ClassNotFoundException
   {
      System.out.println("starting MetrologyGUI main");
        metrology_dest = System.getProperty("lsst.ccs.metrology.metrologyguidest","metrology");
        initGui();
      System.out.println("past initGui");
      JPanel xpane= new JPanel();
      xpane.setLayout(new BorderLayout());
      xpane.add(getPanel(), BorderLayout.CENTER);
      JFrame f=new JFrame("Metrology Console");
      f.setContentPane(xpane);
      f.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
      f.pack();
      f.setVisible( true );
   }


   /**
    * Lays out the components before registering for presence events, so a connected callback never
    * finds the fields unbuilt. initComponents already sends getDisp_mode once, before the listener
    * exists.
    */
   public void initGui(){
       System.out.println("initGui: Retrieving metrology name on the bus from property lsst.ccs.metrology.metrologyguidest");
        metrology_dest = System.getProperty("lsst.ccs.metrology.metrologyguidest","metrology");
       System.out.println("metrology_dest = "+metrology_dest);
        initComponents();
        agentMessagingLayer.getAgentPresenceManager().addAgentPresenceListener(this);
    }

    /**
     * Toggles only the text fields. Buttons are not touched here, so they stay clickable while the
     * agent is away.
     */
    private void enableComponents(boolean enable) {
        tfState.setEnabled(enable);
        tfErr.setEnabled(enable);
        tfAcqTyp.setEnabled(enable);
        tfPosXState.setEnabled(enable);
        tfPosX.setEnabled(enable);
        tfPosY.setEnabled(enable);
        tfPosZ.setEnabled(enable);
        tfJoy.setEnabled(enable);
        tfPosXSet.setEnabled(enable);
        tfPosYSet.setEnabled(enable);
        tfPosZSet.setEnabled(enable);
        tfJoySpeed.setEnabled(enable);
        tfPDI.setEnabled(enable);
        tfKeyState.setEnabled(enable);
        tfKey1.setEnabled(enable);
        tfKey2.setEnabled(enable);
        tfKeynsamp.setEnabled(enable);
        tfKeymode.setEnabled(enable);
        tfKeyTacq.setEnabled(enable);
    }

    @Override
    public void connected(AgentInfo... agents) {
        for (AgentInfo agent : agents) {
            if (agent.getName().equals(metrology_dest)) {
                SwingUtilities.invokeLater(() -> initConfigs());
                SwingUtilities.invokeLater(() -> enableComponents(true));
                // Delivers only subsystem data from this agent. onStatusMessage relies on this
                // when it casts every message to StatusSubsystemData.
                Predicate<BusMessage<? extends Serializable, ?>> filter
                        = BusMessageFilterFactory.messageOrigin(metrology_dest)
                                .and(BusMessageFilterFactory.messageClass(StatusSubsystemData.class));
                agentMessagingLayer.addStatusMessageListener(this, filter);
            }
        }
    }

    @Override
    public void disconnecting(AgentInfo agent) {
        if (!agent.getName().equals(metrology_dest)) return;
        SwingUtilities.invokeLater(() -> tfState.setText(MetrologyConfig.operating_states.DOWN.name()));
        agentMessagingLayer.removeStatusMessageListener(this);
        SwingUtilities.invokeLater(() -> enableComponents(false));
    }

    ////////////////////////////////////////////////////////////////////
    //////		Updater				////////////////////////////////
    ////////////////////////////////////////////////////////////////////
    public void UpdateMetrologyStatus(MetrologyState rs){
        // Runs on the Swing event thread, queued by onStatusMessage. A null state changes nothing,
        // and first stays set until a real state arrives.
        System.out.println("UpdateMetrologyStatus called");
        if (rs != null){

            rs.getSystemState();

            // The operating state arrives as an ordinal into operating_states, e.g. 0 shows the
            // first constant's name. The scan type field shows the local cfgstate, not a value
            // from the agent.
            int it = rs.getOperState();  tfState.setText(MetrologyConfig.operating_states.values()[it].name());
            tfAcqTyp.setText(MetrologyConfig.configuration_states.values()[cfgstate].name());

            double posx=rs.getPosx();
            System.out.println("in updatemetrologystatus: posx ="+posx);
            tfPosX.setValue(posx);
            tfPosX.setEditable(false);
            // A Set field is filled from the live position only while it is blank, so a target the
            // user typed is not replaced on each update. For example, an empty Set X becomes 12.5
            // when posx is 12.5 and keeps that value after that. The Y and Z fields below follow
            // the same rule.
            if (tfPosXSet.getText()==null || tfPosXSet.getText().isEmpty()) tfPosXSet.setValue(posx);
            double posy=rs.getPosy();
            tfPosY.setValue(posy);
            tfPosY.setEditable(false);
            if (tfPosYSet.getText()==null || tfPosYSet.getText().isEmpty()) tfPosYSet.setValue(posy);
            double posz=rs.getPosz();
            tfPosZ.setValue(posz);
            tfPosZ.setEditable(false);
            if (tfPosZSet.getText()==null || tfPosZSet.getText().isEmpty()) tfPosZSet.setValue(posz);

            // Displacement readings are overwritten on every update and stay read-only.
            double displacement1= rs.getDisplacement1();
            tfKey1.setValue(displacement1);
            tfKey1.setEditable(false);
            double displacement2= rs.getDisplacement2();
            tfKey2.setValue(displacement2);
            tfKey2.setEditable(false);

            // Only the first non-null status seeds these editable fields. Later statuses leave
            // them alone so that a value being edited and sent with Enter is not reset.
            if (first) {
             double nsamps=rs.getNsamples();  tfKeynsamp.setValue(nsamps);   tfKeynsamp.setEditable(true);
             double measmode=rs.getMeasmode();    tfKeymode.setValue(measmode);   tfKeymode.setEditable(true);
             double speed=rs.getSpeed();
             tfJoySpeed.setValue(speed);    tfJoySpeed.setEditable(true);

            }

            // The time shown is lastHeartBeat as it stands when this queued update runs, formatted
            // in local time.
            display("MODES: 0:Normal, 1:TranslucentObject, 2:TransparentObject, 3:TransparentObject2 4:SemiOpaque - "+
                    new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").format(new Date(lastHeartBeat)));
            first=false;
        }
    }

    @Override
    public void onStatusMessage(StatusMessage msg) {
        // The cast depends on the filter added in connected, which passes only StatusSubsystemData
        // from this agent.
        StatusSubsystemData ssd=(StatusSubsystemData)msg;
        Object msgObject=ssd.getSubsystemData();
        if (msgObject instanceof KeyValueData) {
            KeyValueData d =(KeyValueData)msgObject;
            System.out.println("MetrologyGUI: In onDataArrival method. KEY="+d.getKey());
            if(d.getKey().equals("MetrologyState")){
                System.out.println("MetrologyGui received MetrologyState message");
                // Queued because Swing components must be changed on the event thread. d is
                // effectively final, so the lambda can capture it.
                SwingUtilities.invokeLater(() -> UpdateMetrologyStatus((MetrologyState) d.getValue()));
            }
        }
            // Recorded for every message from the agent, including messages with no
            // MetrologyState, after any update has been queued.
            lastHeartBeat = msg.getCCSTimeStamp().getUTCInstant().toEpochMilli();
    }


    /**
     * Every message uses the bold font in yellow and replaces the text already shown.
     */
    private void display(String message){
        lbMessage.setFont(f);
        lbMessage.setForeground(YELLOW);
        lbMessage.setText(message);
    }


    //////////////////////////////////////////////////////////////////////////
    //////		Initializations	    ///////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    // refresh the config button and fetch the current displacement summing mode
    private void initConfigs()
    {
        System.out.println("Now in initConfigs");
        // Labels the config button from cfgstate, then asks the top-level agent for its
        // displacement summing mode.
        btmetrologycfg.setText("cfg:"+MetrologyConfig.configuration_states.values()[cfgstate].name());

        Object response = sendSyncMetrologyCommand(null, "getDisp_mode");
        // sendSyncMetrologyCommand returns null on any failure, and a null reply leaves DSPmode
        // and the button text unchanged. A reply must unbox to int; for example, 2 labels the
        // button with the third Displacement_Summing_Modes value.
        if (response != null) {
            DSPmode = (int)response;
            btKeyDSP.setText(MetrologyConfig.Displacement_Summing_Modes.values()[DSPmode].toString());
        }
    }

    ////////////////////////////////////////////////////////
    ///////// INITIALISES THE GUI CONTROLS /////////////////
    ////////////////////////////////////////////////////////
     private void initComponents() {
        // Sets fonts first, then fills four panels one after another and places them in a
        // two-by-two grid with the message line underneath.
        lbmetrology   .setFont(bigf);
        lbmetrologystate   .setFont(f);
        lbmetrologyerr.setFont(f);
        btmetrologycfg.setFont(f);
        lbmetrologyscantyp    .setFont(f);
        btmetrologyabrt    .setFont(f);
        btmetrologyabrt.setForeground(RED);
        btmetrologyabrt.setBackground(BLACK);
        lbPosition   .setFont(bigf);
        lbPosState       .setFont(f);
        lbPosX       .setFont(f);lbPosX.setOpaque(true);
        lbPosY       .setFont(f);lbPosY.setOpaque(true);
        lbPosZ       .setFont(f);lbPosZ.setOpaque(true);
        lbKey      .setFont(bigf);lbKey.setOpaque(true);
        lbKeyState      .setFont(f);
        lbKey1       .setFont(f);
        lbKey2       .setFont(f);
        lbKeynsamp    .setFont(f);
        lbKeymode   .setFont(f);
        btKeySS .setFont(f);
        btKeyDSP.setFont(f);


        metrologyPanel.setBorder(BorderFactory.createTitledBorder("LSST TESTSTAND 5 METROLOGY SUBSYSTEM V1.0")  );
        metrologyPanel.setLayout(new GridBagLayout());
        // The metrology panel uses one constraints object moved cell by cell. Column 0 holds the
        // logo and three text labels, column 1 the status fields and column 2 the action buttons.
        GridBagConstraints gbcMetrology=new GridBagConstraints();
        gbcMetrology.insets = new Insets( 4, 4, 4, 4 );
        gbcMetrology.anchor = GridBagConstraints.NORTH;
        gbcMetrology.gridx=0; gbcMetrology.gridy=0;
        gbcMetrology.gridy++;
        BufferedImage img = null;
        try {
            // The logo is shown only when the resource is there.
            java.io.InputStream logo = BootstrapResourceUtils.getBootstrapResource("LSST-logo2.png");
            img = logo == null ? null : ImageIO.read(logo);
        } catch (IOException e) {
            // A read failure only prints the stack trace. img stays null and the logo is left out.
            e.printStackTrace();
        }
        // The logo spans three rows from row 1. Those rows are skipped even when no logo is found,
        // so the text labels always start at row 4 (1 + 3).
        gbcMetrology.gridheight = 3;
        if (img != null) {
            // Scaled to 150 by 60 pixels whatever the source proportions are.
            Image dimg = img.getScaledInstance(150, 60,
                    Image.SCALE_SMOOTH);
            metrologyPanel.add(new JLabel(new ImageIcon(dimg)),gbcMetrology);
        }
        gbcMetrology.gridy+=gbcMetrology.gridheight;
        gbcMetrology.gridheight = 1;
        metrologyPanel.add(new JLabel("Metrology"),gbcMetrology);
        gbcMetrology.gridy ++;
        metrologyPanel.add(new JLabel("Camera Ctrl Software"),gbcMetrology);
        gbcMetrology.gridy ++;
        metrologyPanel.add(new JLabel("support@lab.example"),gbcMetrology);
        // Column 1 runs from row 0 to row 6: title, state label, state field, error label, error
        // field, scan type label and scan type field.
        gbcMetrology.gridy=0;     gbcMetrology.gridx++; metrologyPanel.add(lbmetrology, gbcMetrology);
        gbcMetrology.gridy++;     metrologyPanel.add(lbmetrologystate,    gbcMetrology);
        gbcMetrology.gridy++;
        // Fixed preferred sizes stop the fields from resizing as their text changes.
        Dimension d=tfState.getPreferredSize();
        d.width=200; d.height=30; tfState.setPreferredSize(d);
        // STARTING stays until the first status arrives or a disconnect writes DOWN.
        tfState.setValue("STARTING"  );
        tfState.setFont(bigf);
        tfState        .setEditable(false);
        metrologyPanel.add(tfState,  gbcMetrology);
        gbcMetrology.gridy++;    metrologyPanel.add(lbmetrologyerr,gbcMetrology);
        gbcMetrology.gridy++;
        d=tfErr.getPreferredSize();
        d.width= 100; d.height=15; tfErr.setPreferredSize(d);
        tfErr.setValue("NONE"  );
        tfErr.setEditable(false);
        tfErr.setForeground(Color.BLACK);
        tfErr.setOpaque(true);
        metrologyPanel.add(tfErr,gbcMetrology);
        gbcMetrology.gridy++;    metrologyPanel.add(lbmetrologyscantyp,gbcMetrology);gbcMetrology.gridy++;
        d=tfAcqTyp.getPreferredSize();  d.width=100; d.height=30; tfAcqTyp.setPreferredSize(d);
        tfAcqTyp.setValue("UNKNOWN"  );
        tfAcqTyp.setEditable(false);
        metrologyPanel.add(tfAcqTyp,  gbcMetrology);
        // Moves back four rows, from 6 to row 2, and over to column 2. The laser, abort,
        // acknowledge and enable-axes buttons then sit in rows 2 to 5 beside the status fields.
        gbcMetrology.gridy-=4; gbcMetrology.gridx++;
        metrologyPanel.add(btmetrologylaser,gbcMetrology);
        btmetrologylaser.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Sends the opposite of the current state to the Measurer, e.g. while laserstate
                // is true it sends false and relabels the button LASER OFF. The flag flips whether
                // or not the command got a reply.
                if (laserstate) {
                    sendSyncMetrologyCommand("Measurer", "laser", false);
                    btmetrologylaser.setText("LASER OFF");
                }
                else {
                    sendSyncMetrologyCommand("Measurer", "laser", true);
                    btmetrologylaser.setText("LASER ON");
                }
                laserstate=!laserstate;
            }
        });
        gbcMetrology.gridy++;    metrologyPanel.add(btmetrologyabrt,gbcMetrology);
        btmetrologyabrt.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Swaps the colors as a visible sign that abort was pressed, then waits on
                // abortMotion sent to the agent itself. The colors are not restored in this file.
                btmetrologyabrt.setForeground(BLACK);
                btmetrologyabrt.setBackground(RED);
                sendSyncMetrologyCommand(null, "abortMotion");
            }
        });

        gbcMetrology.gridy++;    metrologyPanel.add(btmetrologyack,gbcMetrology);
        btmetrologyack.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Sends reset to the Positioner part. The button turns green and stays green.
                btmetrologyack.setBackground(GREEN);
                sendSyncMetrologyCommand("Positioner", "reset");
            }
        });
        // enable axes
        gbcMetrology.gridy++;    metrologyPanel.add(btmetrologyenableaxes,gbcMetrology);
        btmetrologyenableaxes.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Sends enableAxes to the Positioner part, and the button stays green after that.
                btmetrologyenableaxes.setBackground(GREEN);
                sendSyncMetrologyCommand("Positioner", "enableAxes");
            }
        });

        posPanel.setBorder(BorderFactory.createTitledBorder("POSITION and DISPLACEMENT"));
        posPanel.setLayout(new GridBagLayout());
        // Lays out the X, Y and Z blocks in columns 0 to 2. Each block holds a read-only position
        // field in row 2 and a set field in row 4.
        GridBagConstraints gbcBss=new GridBagConstraints();
        gbcBss.insets = new Insets( 4, 4, 4, 4 );
        gbcBss.anchor = GridBagConstraints.NORTH;
        gbcBss.gridx=0; gbcBss.gridy=0;
        posPanel.add(lbPosition, gbcBss );
        gbcBss.gridy++; posPanel.add(lbPosX,gbcBss);
        gbcBss.gridy++;
        d=tfPosX.getPreferredSize();
        d.width= 100; d.height=15; tfPosX.setPreferredSize(d);
        tfPosX.setValue("0.0"  );
        tfPosX.setEditable(false);
        posPanel.add(tfPosX,gbcBss);
        gbcBss.gridy++;  posPanel.add(lbPosXSet,gbcBss);
        gbcBss.gridy++;
        d=tfPosXSet.getPreferredSize();
        d.width= 100; d.height=15; tfPosXSet.setPreferredSize(d);
        posPanel.add(tfPosXSet,gbcBss);
        // Enter sends the field's committed value to the Positioner as an absolute X target. The Y
        // and Z set fields below do the same for their axes.
        tfPosXSet.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
               sendSyncMetrologyCommand("Positioner", "moveAbs_x",tfPosXSet.getValue());
            }
        });
        // Returns from row 4 to row 1 and moves one column right for the Y block. The Z block
        // repeats this step.
        gbcBss.gridy-=3;gbcBss.gridx++;
        posPanel.add( lbPosY,gbcBss);
        gbcBss.gridy++; posPanel.add(tfPosY, gbcBss);
        tfPosY.setValue("0.0"  );
        tfPosY.setEditable(false);
        d=tfPosY.getPreferredSize();
        d.width= 100; d.height=15; tfPosY.setPreferredSize(d);
        gbcBss.gridy++;posPanel.add( lbPosYSet,gbcBss);
        gbcBss.gridy++; posPanel.add(tfPosYSet, gbcBss);
        d=tfPosYSet.getPreferredSize();
        d.width= 100; d.height=15; tfPosYSet.setPreferredSize(d);
        tfPosYSet.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                sendSyncMetrologyCommand("Positioner", "moveAbs_y",tfPosYSet.getValue());
            }
        });
        gbcBss.gridy-=3;gbcBss.gridx++;
        posPanel.add( lbPosZ,gbcBss);
        gbcBss.gridy++; posPanel.add(tfPosZ, gbcBss);
        tfPosZ.setValue("0.0"  );
        tfPosZ.setEditable(false);
        d=tfPosZ.getPreferredSize();
        d.width= 100; d.height=15; tfPosZ.setPreferredSize(d);
        gbcBss.gridy++; posPanel.add( lbPosZSet,gbcBss);
        gbcBss.gridy++; posPanel.add(tfPosZSet, gbcBss);
        d=tfPosZSet.getPreferredSize();
        d.width= 100; d.height=15; tfPosZSet.setPreferredSize(d);
        tfPosZSet.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                sendSyncMetrologyCommand("Positioner", "moveAbs_z",tfPosZSet.getValue());
            }
        });
        // Starts one row below the last position row (4 + 1 = 5), so the displacement block sits
        // under the set fields in the same panel.
        GridBagConstraints gbcDisp=new GridBagConstraints();
        gbcDisp.insets = new Insets( 4, 4, 4, 4 );
        gbcDisp.anchor = GridBagConstraints.NORTH;
        gbcDisp.gridx=0; gbcDisp.gridy=gbcBss.gridy+1;
         posPanel.add(lbKey, gbcDisp );
        gbcDisp.gridy++;       posPanel.add( lbKey1,gbcDisp);
        gbcDisp.gridy++;       d=tfKey1.getPreferredSize();d.width= 100; d.height=15; tfKey1.setPreferredSize(d);
        tfKey1.setValue(0.0  );tfKey1.setEditable(false);
        // Head 1 sits in column 0, rows 6 and 7. The constraints then move up one row and one
        // column so head 2 takes column 1 in the same rows.
        posPanel.add(tfKey1, gbcDisp); gbcDisp.gridy--; gbcDisp.gridx++;
        posPanel.add( lbKey2,gbcDisp);gbcDisp.gridy++;
        d=tfKey2.getPreferredSize();        d.width= 100; d.height=15; tfKey2.setPreferredSize(d);
        tfKey2.setValue(0.0  );        tfKey2.setEditable(false);
        // Moves up two rows to row 5 in column 2. Cycle mode and surface mode take rows 5 to 8
        // there.
        posPanel.add(tfKey2, gbcDisp); gbcDisp.gridy-=2; gbcDisp.gridx++;
        posPanel.add( lbKeynsamp,gbcDisp);
        gbcDisp.gridy++;
        d=tfKeynsamp.getPreferredSize();
        d.width= 60; d.height=15;
        tfKeynsamp.setPreferredSize(d); tfKeynsamp.setEditable(true);
        posPanel.add(tfKeynsamp, gbcDisp);

        tfKeynsamp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // The text must be a plain integer, which the whole-number format gives, e.g. 10.
                // Text such as 2.5 throws NumberFormatException inside the listener, and nothing
                // is sent.
                sendSyncMetrologyCommand("Measurer", "setcycles", Integer.parseInt(tfKeynsamp.getText()));
            }
        });
        gbcDisp.gridy++; posPanel.add( lbKeymode,gbcDisp);gbcDisp.gridy++;
        d=tfKeymode.getPreferredSize();
        d.width= 60; d.height=15; tfKeymode.setPreferredSize(d); tfKeymode.setEditable(true);
        posPanel.add(tfKeymode, gbcDisp);
        tfKeymode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                sendSyncMetrologyCommand("Measurer", "setmeasmode", Integer.parseInt(tfKeymode.getText()));
            }
        });
        // Placed at column 3, row 8. It changes only the local mode used at the next scan start,
        // and sends nothing to the agent.
        gbcDisp.gridx++;   posPanel.add(btKeySS,gbcDisp);
        btKeySS.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Cycles by ordinal: ordinal 2 becomes (2+1)%3 = 0.
                SSmode=MetrologyConfig.ScanMode.values()[(SSmode.ordinal()+1)%3];
                btKeySS.setText(SSmode.name());
            }
        });
        // Sits one row up, at column 3, row 7.
        gbcDisp.gridy--;   posPanel.add(btKeyDSP,gbcDisp);
        btKeyDSP.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Advances first, then sends the new mode as a decimal string; e.g. 3 wraps to
                // (3+1)%4 = 0 and setDisp_mode receives "0". The label follows the local value
                // whether or not the send succeeded.
                DSPmode=(DSPmode+1)%4;
                sendSyncMetrologyCommand(null, "setDisp_mode",Integer.toString(DSPmode));
                btKeyDSP.setText(MetrologyConfig.Displacement_Summing_Modes.values()[DSPmode].toString());
            }
        });
        // Placed at column 1, row 8. The shared repetition fields get their sizes and starting
        // values here, once, before any window opens.
        gbcDisp.gridy++;gbcDisp.gridx-=2;        btreps.setForeground(BLUE);btreps.setBackground(WHITE);posPanel.add(btreps,gbcDisp);
        d=tfnreps.getPreferredSize();   d.width=100; d.height=30;   tfnreps .setPreferredSize(d);  tfnreps.setValue(nreps);
        d=tfperiod.getPreferredSize();  d.width=100; d.height=30;   tfperiod  .setPreferredSize(d);  tfperiod.setValue(period);
        d=tfrepfln.getPreferredSize();  d.width=350;d.height=30;   tfrepfln .setPreferredSize(d);
        tfrepfln.setText(RepFln);
        btreps.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
        //initialize window:
                frmreps = new javax.swing.JFrame("Repetitions:");
                // The panel keeps its default flow layout, so the constraints passed below place
                // nothing. Items run in the order they are added.
                JPanel pnlreps = new JPanel();
                frmreps.setContentPane(pnlreps);
                frmreps.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
                frmreps.setTitle("Do Keyence Repeat Readings");
                frmreps.setSize(1200, 300);
                frmreps.setLocationRelativeTo(null);
                GridBagConstraints gbcRep = new GridBagConstraints();
                gbcRep.insets = new Insets( 4, 4, 4, 4 );
                gbcRep.anchor = GridBagConstraints.NORTH;
                gbcRep.gridx=0; gbcRep.gridy=0;
                pnlreps.add(new JLabel("Number of repetitions:"),gbcRep);
                gbcRep.gridy++;      pnlreps.add(tfnreps,gbcRep);
                // nreps, period and RepFln change only on Enter in their field, so text typed
                // without Enter is not used by GO.
                if (!repsListeners) tfnreps.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        nreps=Integer.parseInt(tfnreps.getText());
                        log.info("setting nreps to "+nreps);
                    }
                });
                gbcRep.gridy++;     pnlreps.add(new JLabel("Period between readings:"),gbcRep);
                gbcRep.gridy++;      pnlreps.add(tfperiod,gbcRep);
                if (!repsListeners) tfperiod.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        period=Double.parseDouble(tfperiod.getText());
                        log.info("setting period to "+period+" seconds");
                    }
                });
                gbcRep.gridy++;      pnlreps.add(new JLabel("Filename:"),gbcRep);
                gbcRep.gridy++;      pnlreps.add(tfrepfln,gbcRep);
                if (!repsListeners) tfrepfln.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        RepFln=tfrepfln.getText();
                    }
                });
                repsListeners=true;
                gbcRep.gridy++;      JButton goreps = new JButton("GO"); pnlreps.add(goreps, gbcRep);
                goreps.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        goreps.setText("running w/ n="+nreps+",t="+period+"s");
                        // Sends doreps without waiting, using the file, count and period as last
                        // committed. The relabel before it shows, for the defaults, running w/
                        // n=100,t=1.0s.
                        sendASyncMetrologyCommand(null, "doreps",RepFln,nreps,period);

                    }
                });
                frmreps.setVisible(true);
            }
        });
      //Here's the JPanel containing the joystick interface (buttons):
        joyPanel .setBorder(BorderFactory.createTitledBorder("POSITIONING"));
        joyPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbcJoy=new GridBagConstraints();
        gbcJoy.insets = new Insets( 4, 4, 4, 4 );
        gbcJoy.anchor = GridBagConstraints.NORTH;
        // The positioning panel puts the step field in column 0 and a cross of jog buttons around
        // home.
        gbcJoy.gridx=0; gbcJoy.gridy=0;
        joyPanel.add( lbJoy,gbcJoy);gbcJoy.gridy++;
        d=tfJoy.getPreferredSize();      d.width= 60; d.height=15;   tfJoy.setPreferredSize(d);   tfJoy.setText(Double.toString(stepScale));
        joyPanel.add(tfJoy,gbcJoy);
        tfJoy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Text that does not parse as a double throws inside the listener and leaves
                // stepScale as it was.
                stepScale=Double.parseDouble(tfJoy.getText());
                System.out.println("setting stepScale = "+stepScale);
            }
        });
        // Traced cells: up at (2,1) and up 5 at (2,0), left at (1,2) and right at (3,2), down at
        // (2,3) and down 5 at (2,4), home at (2,2), and left 5 at (0,2) above the speed label and
        // field at rows 3 and 4.
        gbcJoy.gridx+=2;    joyPanel.add(btJoyFL1, gbcJoy);gbcJoy.gridy--;joyPanel.add(btJoyFL7, gbcJoy);
        gbcJoy.gridy++;      gbcJoy.gridy++;           gbcJoy.gridx--;joyPanel.add(btJoyFL3, gbcJoy);gbcJoy.gridx+=2;
        joyPanel.add(btJoyFL4, gbcJoy);gbcJoy.gridy++;gbcJoy.gridx--;  joyPanel.add(btJoyFL2, gbcJoy);gbcJoy.gridy++;
        joyPanel.add(btJoyFL8, gbcJoy);               gbcJoy.gridy-=2; joyPanel.add(btJoyFL9, gbcJoy);
        gbcJoy.gridx-=2;    joyPanel.add(btJoyFL5,gbcJoy);gbcJoy.gridy++;joyPanel.add(lbJoySpeed,gbcJoy);gbcJoy.gridy++;
        d=tfJoySpeed.getPreferredSize();      d.width= 60; d.height=15;   tfJoySpeed.setPreferredSize(d);
        joyPanel.add( tfJoySpeed,gbcJoy);
        tfJoySpeed.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Sends the typed speed to the Positioner on Enter. The field is first filled from
                // the agent's speed in UpdateMetrologyStatus.
                sendSyncMetrologyCommand("Positioner", "setSpeed",Double.parseDouble(tfJoySpeed.getText()));
            }
        });
        // Right 5 lands at (4,2), and step in and step out at (4,0) and (4,1), mirroring left 5 on
        // the far side.
        gbcJoy.gridy-=2;gbcJoy.gridx+=4;   joyPanel.add(btJoyFL6, gbcJoy);
        gbcJoy.gridy-=2;joyPanel.add(btJoyFL10, gbcJoy);gbcJoy.gridy++;
        joyPanel.add(btJoyFL11, gbcJoy);
        // Jog mapping: up and down move y, left and right move x, and step in and step out move z
        // by minus and plus stepScale. The five-step buttons multiply the step by 5.
        btJoyFL1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                sendSyncMetrologyCommand("Positioner", "moveInc_y",stepScale);
            }
        });
        btJoyFL2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                sendSyncMetrologyCommand("Positioner", "moveInc_y",-stepScale);
            }
        });
        btJoyFL3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                sendSyncMetrologyCommand("Positioner", "moveInc_x",-stepScale);
            }
        });
        btJoyFL4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                sendSyncMetrologyCommand("Positioner","moveInc_x", stepScale);
            }
        });
        btJoyFL5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                sendSyncMetrologyCommand("Positioner", "moveInc_x",-5*stepScale);
            }
        });
        btJoyFL6.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                sendSyncMetrologyCommand("Positioner", "moveInc_x", 5*stepScale);
            }
        });
        btJoyFL7.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                sendSyncMetrologyCommand("Positioner", "moveInc_y", 5*stepScale);
            }
        });
        btJoyFL8.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                sendSyncMetrologyCommand("Positioner", "moveInc_y",-5*stepScale);
            }
        });
        // Sends goHome to the Positioner with no arguments.
        btJoyFL9.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                sendSyncMetrologyCommand("Positioner", "goHome");
            }
        });
        btJoyFL10.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                sendSyncMetrologyCommand("Positioner","moveInc_z", -stepScale);
            }
        });
        btJoyFL11.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                sendSyncMetrologyCommand("Positioner", "moveInc_z",stepScale);
            }
        });

        //And here's the JPanel containing the surfaceMode interface:
        extPanel.setBorder(BorderFactory.createTitledBorder("Scanning"));
        extPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbcExt=new GridBagConstraints();
        gbcExt.insets = new Insets( 4, 4, 4, 4 );
        gbcExt.anchor = GridBagConstraints.NORTH;
        // Called here during construction, before presence events are registered, and again on
        // each connect. With no agent reply it only relabels the config button.
        gbcExt.gridx=0; gbcExt.gridy=0;       initConfigs();
        gbcExt.gridy++;         btacqimage.setForeground(BLUE);btacqimage.setBackground(GREEN);extPanel.add( btacqimage,gbcExt);
        // The order matters: the chosen config state is sent and waited on first, then the start
        // time is taken that names the output file.
        btacqimage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                sendSyncMetrologyCommand(null, "setCfgState", cfgstate);
                fltimestamp=System.currentTimeMillis();
                // Only the branch matching SSmode runs, and it sends its scan command without
                // waiting. For example, a template Scan_${timestamp}.csv at time 1500 gives
                // Scan_1500.csv.
                if (SSmode==MetrologyConfig.ScanMode.StepScan  )sendASyncMetrologyCommand(null, "scanfl",       fields(out_fln,fltimestamp));
                if (SSmode==MetrologyConfig.ScanMode.NoStepScan)sendASyncMetrologyCommand(null, "noStepScan", fields(out_fln,fltimestamp));
                if (SSmode==MetrologyConfig.ScanMode.PointList )sendASyncMetrologyCommand(null, "scanPL",   fields(out_fln,fltimestamp));

            }
        });
        // The file name field sits in rows 2 and 3 of the scanning panel, under the scan button.
        gbcExt.gridy++; extPanel.add( lbfln, gbcExt );gbcExt.gridy++;
        d=tffln.getPreferredSize(); d.width=400; d.height=20; tffln.setPreferredSize(d);
        tffln.setText(out_fln);        tffln   .setEditable(true);
        extPanel.add(tffln, gbcExt);
        tffln   .addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Changes the template for the next scan and for plotting, which recompute the
                // name from it.
                out_fln=tffln.getText();
            }
        });
        gbcExt.gridy++;     btplot.setForeground(BLUE);btplot.setBackground(WHITE);extPanel.add(btplot,gbcExt);
        // Asks the agent to plot, then runs the local plot script even when the remote call
        // returned nothing.
        btplot.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                try {
                    sendSyncMetrologyCommand(null, "plotscan");
                }
                catch (Exception ex) {log.info("plotscan failed on error: "+ ex);}
                dopyplot();
            }
        });

        gbcExt.gridy++; extPanel.add( lbconfig, gbcExt ); gbcExt.gridy++;extPanel.add( btmetrologycfg,gbcExt);
        // Opens a small window listing every configuration state. Choosing one sets cfgstate,
        // relabels this button and closes the window.
        btmetrologycfg.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {

                // Filled by ordinal, so the list order follows the enum declaration.
                String[] states = new String[MetrologyConfig.configuration_states.values().length];
                for (MetrologyConfig.configuration_states iwstate:MetrologyConfig.configuration_states.values()){
                    states[iwstate.ordinal()]=iwstate.name();
                }
                if (states != null) {
                    DefaultListModel<String> listModel= new DefaultListModel<String>();

                    for (String state: states) listModel.addElement(state);
                    final JList<String> stateList = new JList<String>(listModel);

                    stateList.addListSelectionListener(new ListSelectionListener() {
                        public void valueChanged(ListSelectionEvent e) {
                            // Acts only once the selection has settled. The first selected entry
                            // is used, and single selection mode is set below.
                            if (!e.getValueIsAdjusting()) {
                                List<String> selectedValuesList = stateList.getSelectedValuesList();
                                System.out.println(selectedValuesList);
                                String selectedstate=selectedValuesList.get(0);
                                try {
                                    log.info("Switching to "+selectedstate);
                                    // valueOf maps the name back to its constant. If it throws,
                                    // cfgstate stays unchanged, the failure is logged and the
                                    // window stays open.
                                    cfgstate=MetrologyConfig.configuration_states.valueOf(selectedstate).ordinal();
                                    btmetrologycfg.setText("cfg:"+MetrologyConfig.configuration_states.values()[cfgstate].name());//update Gui
                                    plcfg.dispose();
                                } catch (Exception g) {log.info("State change failed");}
                            }
                        }
                    });

                    // The selection listener reads plcfg when a choice is made, so it disposes of
                    // the most recently opened config window.
                    plcfg=new javax.swing.JFrame("Select a state:");
                    plcfg.add(stateList);
                    plcfg.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
                    plcfg.setTitle("Config State");
                    plcfg.setSize(200, 200);
                    plcfg.setLocationRelativeTo(null);
                    plcfg.add(new JScrollPane(stateList));
                    stateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                    plcfg.setVisible(true);
                }
            }
        });
        //organize the overall layout:
        panel.setLayout(new GridBagLayout());
        // The metrology and position panels fill row 0, positioning and scanning fill row 1, and
        // the message line spans row 2.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets( 10, 10, 10, 10 );
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx=0; gbc.gridy=0;
        panel.setBackground(new Color(20,20,20));
        panel.add(metrologyPanel, gbc );gbc.gridx++;
        panel.add(posPanel, gbc );
        gbc.gridx=0; gbc.gridy++;
        panel.add(joyPanel, gbc);gbc.gridx++;
        panel.add(extPanel, gbc );
        gbc.gridx=0; gbc.gridy++; gbc.gridwidth=4; gbc.anchor = GridBagConstraints.NORTH;
        panel.add(lbMessage, gbc );
    }


    /**
     * Both accessors return the same panel, which stays empty until initGui has run.
     */
    public JPanel getPanel(){return panel;}
    public JComponent getGuiLayout(){return panel;}

    public void resetGui()
    {
    }

    protected Object sendSyncMetrologyCommand(String target, String name, Object ...  params){
        // A null target addresses the agent itself, and any other target addresses a part, e.g.
        // Positioner gives metrology/Positioner.
        String dest=(target==null)? metrology_dest:metrology_dest+"/"+target;
        ConcurrentMessagingUtils cmu=new ConcurrentMessagingUtils(agentMessagingLayer);
        CommandRequest cmd=new CommandRequest(dest,name,params);
        try {
            // Waits up to 1440000 ms, i.e. 24 minutes. When called from a button listener this
            // runs on the Swing event thread, so the window does not repaint until the reply
            // arrives or the wait times out.
            return cmu.sendSynchronousCommand(cmd, Duration.ofMillis(1440000));
        } catch (Exception e) {
            // Every failure, including a timeout, is logged and returned as null. Callers such as
            // initConfigs treat null as no answer.
            log.warning("Unable to perform jgroup communication with destination + " + dest+" - Exception "+e);
            return null;
        }
    }

    /**
     * Addresses commands the same way as the synchronous form, but returns whatever
     * sendAsynchronousCommand gives without waiting for the command to finish. Failures are logged
     * and give null.
     */
    protected Object sendASyncMetrologyCommand(String target, String name, Object ...  params) {
        String dest = (target == null) ? metrology_dest : metrology_dest + "/" + target;

        ConcurrentMessagingUtils cmu = new ConcurrentMessagingUtils(agentMessagingLayer);
        CommandRequest cmd = new CommandRequest(dest, name, params);
        try {
            return cmu.sendAsynchronousCommand(cmd);
        } catch (Exception e) {
            log.warning("Unable to perform jgroup communication with destination + " + dest + " - Exception " + e);
            return null;
        }
    }

    void updateConfig()
    {
    }

    /**
     * Opens uri in the desktop's default browser. A warning dialog appears when the platform lacks
     * desktop support or browse throws IOException.
     */
    private static void open(URI uri) {
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.browse(uri);
            } catch (IOException e){
                JOptionPane.showMessageDialog(null, "Failed to launch the link, "
                        + "your computer is likely misconfigured.",
                        "Cannot Launch Link",JOptionPane.WARNING_MESSAGE);
            }
        } else {
                JOptionPane.showMessageDialog(null, "Java is not able to launch links on your computer.", "Cannot Launch Link",
                JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Replaces ${timestamp} with the raw milliseconds and ${TIMESTAMP} with a 14-digit local time
     * in the pattern yyyyMMddHHmmss. A name with neither placeholder comes back unchanged.
     */
    private String fields(String fitsFileName, Long timestamp){
        return fitsFileName
                .replace("${timestamp}", String.valueOf(timestamp))
                .replace("${TIMESTAMP}",
                        new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(timestamp)));
    }

    /**
     * Runs the plot script named by a system property on the file name of the latest scan. It
     * recomputes the name from out_fln and fltimestamp, so it matches the scan only while the
     * template is unchanged.
     */
    void dopyplot(){
        String script=System.getProperty("org.galvirio.ccs.metrology.plotscript", "/opt/lsst/redhat6-x86_64-64bit-gcc44/lsst-utils/ts5/ts5_plot.sh");
        // A missing script is logged and ends the call quietly.
        if (!new java.io.File(script).exists()) {
            log.info("No plot script " + script);
            return;
        }
        String surffile=fields(out_fln,fltimestamp);
        // Built only for the log line below; the process gets the script and the file as separate
        // arguments.
        String surfpath=script+" "+surffile;
        log.info("Executing: plot_surf " + surfpath);
        // inheritIO sends the script's output to this process's console, and start returns without
        // waiting for the script to finish.
        try {
            // pass the file name as a single argument so it cannot add extra ones
            new ProcessBuilder(script, surffile).inheritIO().start();
        } catch (IOException ex) {
            // A launch failure is logged at SEVERE with no message text, and the GUI carries on.
            Logger.getLogger(MetrologyGUI.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
