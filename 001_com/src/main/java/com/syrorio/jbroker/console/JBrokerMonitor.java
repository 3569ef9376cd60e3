/*
 * Starts the monitor console from the command line. main parses the options and settles on a
 * config file, either given directly or built by fetching property names from a host and port and
 * letting the user tick them. It then builds the window and starts a Swing timer. With host and
 * port but no config file, it only prints a generated listing and exits. The constructor creates
 * the shared static console and loads it once; the timer calls console.update on each tick, so
 * console must be set before the timer first fires.
 */
package com.syrorio.jbroker.console;

import com.syrorio.jbroker.util.CommandArg;
import com.syrorio.jbroker.util.CommandLine;
import com.syrorio.jbroker.util.Copyright;
import com.syrorio.jbroker.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * Main window; its constructor is private and is called only from main.
 */
public final class JBrokerMonitor extends JFrame {
  // Default size of window
  private static int WIDTH  = 800;
  private static int HEIGHT = 600;

  // main console instance
  private static Console console;

  // command line vars
  static Timer timer = null;
  private static CommandLine _cmdLine;

  /**
   * The Messages bundle is keyed to this class.
   */
  static final Messages _messages =
          new Messages(JBrokerMonitor.class);

  /**
   * Printed when argument parsing fails, and also handed to the CommandLine parser.
   */
  private static String _usage = _messages.get("console.usage") + Copyright._copyright + "\n";

  /**
   * Default refresh period in milliseconds (30 s), used when no refresh value is given or it
   * parses to 0.
   */
  private static final int REFRESH = 30000;
  /**
   * Builds and shows the window for the given config file and title. A failure creating the
   * console shows an error dialog and ends the process with status 1, so the lines after it can
   * rely on console being non-null.
   */
  private JBrokerMonitor(String configFile, int time, String consoletitle) {

    // set the Look and Feel to the Java standard
    try {
      // A look-and-feel failure is only reported on stderr; the window still opens with the
      // default look.
      UIManager.setLookAndFeel( UIManager.getCrossPlatformLookAndFeelClassName() );
    } catch (Exception e) {
      System.err.println( _messages.get("console.look.and.feel", e.getMessage() ) );
    }

    // set the window size to WIDTH x HEIGHT and center window
    this.setSize(WIDTH, HEIGHT);
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Centers the window; for example, on a 1920x1080 screen the top-left corner lands at (560,
    // 240).
    this.setLocation(screenSize.width / 2 - WIDTH / 2,
                     screenSize.height / 2 - HEIGHT / 2);
    // set Title
    if(consoletitle == null) {
      setTitle( _messages.get("console.title") );
    } else {
      setTitle( consoletitle );
    }

    // handle window close button clicks
    this.addWindowListener(new WindowAdapter() {
      // Closing the window ends the whole process, which also stops the timer.
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    });

    // create the actual gui...
    try {
      console = new Console(configFile);
    } catch (Exception e) {
      JOptionPane.showMessageDialog(null,
                                    e.getMessage(),
                                    _messages.get("console.error.could.not.create"),
                                    JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }

    // do the initial update to load stuff up
    console.update();

    // now add the tabbed pane
    getContentPane().add(console.getTabbedPane(), BorderLayout.CENTER);

    // all done, show it!
    show();
  }

  /**
   * Entry point. Every path other than the normal one ends through System.exit; the normal path
   * leaves the window and timer running on Swing's threads.
   */
  public static void main(String[] args) throws Exception {
    // parse arguments
    if ( !parseArguments(args) ) {
      System.out.println( _usage );
      System.exit(0);
    }
    String host = _cmdLine.getArgAsString("host");
    String port = _cmdLine.getArgAsString("port");
    String configFile = _cmdLine.getArgAsString("config");
    String title = _cmdLine.getArgAsString("title");

    int refresh = 0;
    if ( _cmdLine.getArgAsString("refresh") != null ) {
      try {
        // The value is given in seconds and stored in milliseconds, so 10 gives 10000. A
        // non-numeric value prints an error and exits with status 1.
        refresh = Integer.parseInt( _cmdLine.getArgAsString("refresh") ) * 1000;
      } catch (Exception e) {
        System.out.println( _messages.get("console.error.refresh.rate") );
        System.exit(1);
      }
    }

    // without a config file and without both host and port, ask the
    // user for them. A config file, if given, overrides host and port.
    if ( (host == null || port == null) && configFile == null ) {
      // Prompt panel: host and port fields at the top, and a config-file path field with a browse
      // button at the bottom.
      BorderLayout layout = new BorderLayout();
      layout.setVgap(2);
      JPanel pan = new JPanel( layout );

      //----- box to enter host and port - set border and add to pan
      JLabel label1 = new JLabel( _messages.get("console.gui.host") );
      final JTextField hostBox = new JTextField(25);
      hostBox.setToolTipText( _messages.get("console.gui.host.tip") );
      JLabel label2 = new JLabel( _messages.get("console.gui.port") );
      final JTextField portBox = new JTextField(25);
      portBox.setToolTipText( _messages.get("console.gui.port.tip") );
      GridLayout layout2 = new GridLayout(2, 1);
      layout2.setHgap(5);
      layout2.setVgap(5);
      JPanel pan2 = new JPanel( layout2 );
      pan2.add(label1);
      pan2.add(label2);
      JPanel pan3 = new JPanel( layout2 );
      pan3.add(hostBox);
      pan3.add(portBox);
      JPanel pan4 = new JPanel();
      pan4.add(pan2, BorderLayout.WEST);
      pan4.add(pan3);
      TitledBorder bd = new TitledBorder(
              new CompoundBorder(new LineBorder(Color.gray), new EmptyBorder(5, 5, 5, 5)),
              _messages.get("console.gui.host.port.border") );
      pan4.setBorder(bd);
      bd.setTitleColor(new Color(128, 128, 192) );
      pan.add(pan4, BorderLayout.NORTH);
      //----- end host/port border

      //----- box to find exisiting config file
      final JTextField filename = new JTextField(25);
      filename.setToolTipText( _messages.get("console.gui.config.file.tip") );
      JButton button = new JButton( _messages.get("console.gui.file.choose") );
      button.setToolTipText( _messages.get("console.gui.file.open.tip") );
      BorderLayout layout3 = new BorderLayout();
      layout3.setVgap(2);
      layout3.setHgap(5);
      JPanel pan5 = new JPanel( layout3 );
      pan5.add(filename);
      pan5.add(button, BorderLayout.EAST);

      TitledBorder bd2 = new TitledBorder(
              new CompoundBorder(new LineBorder(Color.gray), new EmptyBorder(5, 5, 5, 5)),
              _messages.get("console.gui.config.file.border") );
      bd2.setTitleColor(new Color(128, 128, 192) );
      pan5.setBorder(bd2);
      pan.add(pan5, BorderLayout.SOUTH);

      // add action to fill in filename text box
      final FileHolder lastDir = new FileHolder( new File(System.getProperty("user.dir")) );
      button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          JFileChooser chooser = new JFileChooser();
          chooser.setCurrentDirectory( lastDir.getValue() );
          chooser.setDialogTitle( _messages.get("console.gui.open.dialog.title") );
          int returnVal = chooser.showOpenDialog(null);
          // Cancel leaves the text field unchanged; any other result goes on to read the selected
          // file.
          if(returnVal == JFileChooser.CANCEL_OPTION) return;
          File file = chooser.getSelectedFile();
          lastDir.setValue( chooser.getCurrentDirectory() );
          try {
            // If the canonical path cannot be resolved, the field keeps its previous text.
            filename.setText( file.getCanonicalPath() );
          } catch (IOException ioe) {}
        }
      });
      //----- end find existing file box


      // put up dialog and see what the user wants to do
      while( true ) {
        // Loops until a config file is known. A typed or browsed path is taken as is; otherwise
        // the port must parse as an integer and getConfigFile must return a saved file. Any
        // failure shows the same panel again, with the fields still filled in.
        int value =
            JOptionPane.showConfirmDialog(null, pan,
                                          _messages.get("console.gui.enter.host.port.config.file"),
                                          JOptionPane.OK_CANCEL_OPTION,
                                          JOptionPane.QUESTION_MESSAGE);
        if( value == JOptionPane.OK_OPTION ) {
          // scan boxes for filename - if filename has length,
          // we ignore host/port and use filename as config file
          configFile = filename.getText();
          if( configFile == null || configFile.length() <= 0 ) {
            // they didn't specify config file, so parse host/port
            // test port to make sure well formed
            try {
              // Only the port is checked here; for example, abc shows an error and re-prompts,
              // while the host text is passed on unchecked.
              Integer.parseInt( portBox.getText() );
            } catch( NumberFormatException nfe ) {
              JOptionPane.showMessageDialog(null,
                                            _messages.get("console.error.invalid.port", hostBox.getText()),
                                            _messages.get("console.error.invalid.input"),
                                            JOptionPane.ERROR_MESSAGE);
              continue; // reloop
            }
            // ok, try to get config file
            configFile = getConfigFile(hostBox.getText(), portBox.getText() );
            // Null covers a fetch error, a declined overwrite, a cancelled save dialog or a write
            // error; in each case the prompt reopens.
            if( configFile == null ) continue; // reloop
          }
          // all set
          break;
        } else {
          // user clicked Cancel button
          System.exit(0);
        }
      }
    } else if( configFile == null ) { // print a generated config listing
      // Reached with a host and port but no config file. The generated listing, or the generator's
      // error message, goes to stdout, and the process exits without opening a window.
      if (host != null && port != null) {
        try {
          ConfigGenerator gen = new ConfigGenerator(host, port);
          gen.printListing();
        } catch (Exception e) {
          System.out.println(e.getMessage());
        }
      } else {
        System.out.println(_usage);
      }

      System.exit(0);
    }

    // default refresh rate if necessary
    if (refresh == 0) refresh = REFRESH;
    // The window is built before the timer is created, so console is already set when
    // TimerListener first runs.
    new JBrokerMonitor(configFile, refresh, title);
    timer = new Timer(refresh, new TimerListener());
    // The first tick comes 2 s after start and later ones every refresh ms. Coalescing merges
    // ticks that queue up while an update is still running, instead of firing them back to back.
    timer.setInitialDelay(2000);
    timer.setCoalesce(true);
    timer.start();
  }

  /**
   * Fetches property names per product from the host and port and shows them as check boxes, one
   * tab per product. It then writes the chosen properties to a file the user picks and returns
   * that file's canonical path. It returns null on a fetch error, a declined overwrite, a
   * cancelled save dialog or a write error; cancelling the selection dialog exits the process.
   */
  private static String getConfigFile(String host, String port) {
    Map map;
    try {
      map = new ConfigGenerator(host, port).getProperties();
    } catch (Exception e) {
      String errorMessage = e.getMessage();
      // Some exceptions carry no message, so the exception's own string is shown rather than an
      // empty dialog.
      if (errorMessage == null || errorMessage.length() == 0)
          errorMessage = e.toString();
      JOptionPane.showMessageDialog(null,
                                    errorMessage,
                                    _messages.get("console.error.monitorable.properties"),
                                    JOptionPane.ERROR_MESSAGE);
      return null;
    }

    JTabbedPane tabbedPane = new JTabbedPane();
    // iterate over names and get properties
    Iterator it = map.entrySet().iterator();
    while (it.hasNext() ) {
        Map.Entry e = (Map.Entry)it.next();
        String name = (String)e.getKey();
        Set props = (Set)e.getValue();
        int elts =  props.size();
        // Four columns, with enough rows to hold every property; for example, 10 properties give 3
        // rows and 8 give 2.
        int rows = (elts % 4 == 0) ? elts / 4 : elts / 4 + 1;
        GridLayout grid = new GridLayout(rows, 4);
        JPanel inner_panel = new JPanel(grid);
        // Collects every check box of this tab, so select-all and clear-all act on the whole tab,
        // not just the box that was clicked.
        Map map2 = new HashMap();

        // now iterate over the properties
        Iterator iterator = props.iterator();
        while (iterator.hasNext() ) {
          final String propName = (String)iterator.next();
          ActionListener selectionListener;

          JCheckBox checkBox = new JCheckBox(propName);

          final JPopupMenu popMenu = new JPopupMenu();
          // Per-property delta flag; its selected state becomes delta=YES or delta=NO in the saved
          // file.
          final JCheckBoxMenuItem checkItem = new JCheckBoxMenuItem( _messages.get("console.gui.delta") );
          popMenu.add(checkItem);
          popMenu.addSeparator();

          selectionListener = new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                  JMenuItem mi = (JMenuItem)event.getSource();

                  // The handler tells the two menu items apart by comparing the clicked item's
                  // label with the same message text used to create them.
                  if ( mi.getLabel().equals(_messages.get("console.gui.select.all")) ) {
                    for ( Iterator itrs = map2.keySet().iterator(); itrs.hasNext(); ) {
                      JCheckBox chkB = (JCheckBox)itrs.next();
                      chkB.setSelected(true);
                    }
                  } else if ( mi.getLabel().equals(_messages.get("console.gui.clear.all")) ) {
                    for ( Iterator itrs = map2.keySet().iterator(); itrs.hasNext(); ) {
                      JCheckBox chkB = (JCheckBox)itrs.next();
                      chkB.setSelected(false);
                    }
                  }
                }
              };

          JMenuItem mi = new JMenuItem( _messages.get("console.gui.select.all") );
          mi.addActionListener(selectionListener);
          popMenu.add(mi);
          mi = new JMenuItem( _messages.get("console.gui.clear.all") );
          mi.addActionListener(selectionListener);
          popMenu.add(mi);

          checkBox.addMouseListener(new MouseAdapter() {
                // The popup trigger is checked on both press and release because platforms differ
                // in which of the two raises it.
                public void mousePressed(MouseEvent e) {
                  show(e);
                }
                public void mouseReleased(MouseEvent e) {
                  show(e);
                }
                private void show(MouseEvent e) {
                  if (e.isPopupTrigger()) {
                    popMenu.show(e.getComponent(), e.getX(), e.getY());
                  }
                }
              });

          checkBox.setToolTipText( _messages.get("console.gui.select.tip") );
          map2.put(checkBox, checkItem);
          inner_panel.add(checkBox);
        }
        // From here on this key holds the check-box map rather than the name set.
        map.put(name, map2);
        String tabName = name;
        // The tab with this key is labelled Common on screen, while the file still records the
        // original name.
        if ("jBroker".equals(tabName)) tabName = "Common";
        tabbedPane.addTab(tabName, inner_panel);
    }

    // now the data has been pulled in - get writable file, and ask user if this is ok
    int value = JOptionPane.showConfirmDialog(null, tabbedPane,
                                              _messages.get("console.gui.properties.title", host, port),
                                              JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
    // Cancelling here ends the whole program rather than returning to the host/port prompt.
    if( value != JOptionPane.OK_OPTION ) {
      System.exit(0);
    }

    // get file
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle( _messages.get("console.gui.save.dialog.title") );
    chooser.setCurrentDirectory(new File( System.getProperty("user.dir") ));
    int returnVal = chooser.showSaveDialog(null);
    // Any result other than Cancel goes on to use the selected file.
    if(returnVal != JFileChooser.CANCEL_OPTION){
       File file = chooser.getSelectedFile();
       if ( file.exists() ) {
         if ( JOptionPane.showConfirmDialog(null, _messages.get("console.gui.file.replace"),
                                            _messages.get("console.gui.confir"), JOptionPane.OK_CANCEL_OPTION,
                                            JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION ) {
           // they cancelled the replace, so return
           return null;
         }
       }

       // have the file, so get writier and continue
       try {
         // The output is a properties-style listing: a comment header, the host and port, then for
         // each product a tab line, a product line and one property line per checked box.
         FileOutputStream fos = new FileOutputStream(file);
         PrintWriter pw = new PrintWriter(fos);
         pw.println("#");
         pw.println("# Console Config File for host = " + host + " and port = " + port);
         pw.println("# Created on " + (new Date()).toString() );
         pw.println("#");
         pw.println("host=" + host);
         pw.println("port=" + port);

         // now iterate over map and find selected entries
         it = map.entrySet().iterator();
         while( it.hasNext() ) {
           Map.Entry e = (Map.Entry)it.next();
           String name = (String)e.getKey();
           Map toSave = (Map)e.getValue();
           pw.println("#");
           pw.println("# Properties for product : " + name);
           pw.println("#");
           pw.println("tab=" + name);
           // the jBroker tab is written with an empty product name
           if (name.equals("jBroker")) pw.println("product=");
           else pw.println("product=" + name);
           Iterator itr = toSave.entrySet().iterator();
           while( itr.hasNext() ) {
             Map.Entry sub = (Map.Entry)itr.next();
             JCheckBox cb = (JCheckBox)sub.getKey();
             if ( cb.isSelected() ) {
               JCheckBoxMenuItem smi = (JCheckBoxMenuItem)sub.getValue();
               // For example, a checked box labelled Count whose delta item is unset is written as
               // property=Count;delta=NO. Unchecked boxes are skipped.
               String prop = "property=" + cb.getLabel();
               if ( smi.isSelected() ) {
                 prop += ";delta=YES";
               } else {
                 prop += ";delta=NO";
               }
               pw.println(prop);
             }
           }
         }

         pw.flush();
         pw.close();
         // PrintWriter does not throw on write errors, so checkError is the only signal. It is
         // turned into an IOException carrying the file path, so the dialog below reports it.
         if ( pw.checkError() ) throw new IOException( file.getPath() );
         return file.getCanonicalPath();
       } catch (IOException ioe) {
         JOptionPane.showMessageDialog(null,
                                       _messages.get("console.error.io.exception", ioe.getMessage()),
                                       _messages.get("console.error.error"),
                                       JOptionPane.ERROR_MESSAGE);
         return null;
       }
    }
    return null;
  } // getConfigFile method

  /**
   * Mutable cell around a File. The browse listener can only capture final locals, so it updates
   * this cell to remember the last directory between clicks.
   */
  private static final class FileHolder {
    public File value;
    public FileHolder() {};
    public FileHolder(File f) { value = f; };
    public File getValue() { return value; };
    public void setValue(File f) { value = f; };
  } // end FileHolder class

  /**
   * Builds the accepted options and stores the parser in _cmdLine, which main reads afterwards. A
   * false result makes main print the usage text and exit with status 0.
   */
  private static boolean parseArguments(String[] args) throws Exception {
    CommandArg[] _acceptableArgs = {
      new CommandArg("help", false, 0, 0),
      new CommandArg("host", false, 1, 1),
      new CommandArg("port", false, 1, 1),
      new CommandArg("refresh", false, 1, 1),
      new CommandArg("config", false, 1, 1),
      new CommandArg("title", false, 1, 1)
    };

    // parse arguments
    _cmdLine = new CommandLine("Monitor", _acceptableArgs, _usage, "-", false);
    return _cmdLine.parse(args, System.err);
  }

  static Class class$(String class_name) {
      try {
	  return Class.forName(class_name);
      } catch(ClassNotFoundException ex) {
	  throw new NoClassDefFoundError(ex.getMessage());
      }
  }

  static Class class$com$sssw$jbroker$console$JBrokerMonitor;
  /**
   * Each tick refreshes the console. Swing timers fire on the event dispatch thread, so
   * console.update runs there alongside other GUI work.
   */
  static class TimerListener implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      console.update();
    }
  }

}
