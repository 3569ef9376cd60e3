/*
 * Builds a Swing tabbed monitoring console from a line-oriented config file, where each
 * non-comment line is a set of semicolon-separated name=value pairs naming a property to chart,
 * plus optional host, port, product, tab and delta settings. Parsing packs each accepted line into
 * a colon-joined record grouped per tab, and those records are then regrouped per
 * host:port:product key so that one ValueUpdater, sharing a single ORB, serves each key. Every tab
 * is laid out as a square grid of chart cells sized for the largest tab. The lookup tables are
 * dropped once the GUI exists; update() then hands this console to each ValueUpdater, and the
 * protected update(...) pushes a point into the chart at a given tab and cell index.
 */
package com.syrorio.jbroker.console;

import com.syrorio.jbroker.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

import org.omg.CORBA.ORB;

public final class Console
{
	/**
	 * Defaults used when a config line gives no host or port.
	 */
	private static final String hostName = "localhost";
	private static final String portNumber = "2506";
	private JTabbedPane tabbedPane;
	/**
	 * One grid panel per tab, indexed by the tab number from tabNumHash; gridCells and charts are
	 * indexed [tab][cell] in the same order.
	 */
	private JPanel[] grids;
	private JPanel[][] gridCells;
	private CellWrapper[][] charts;
	/**
	 * One updater per distinct host:port:product key of mgbleHash.
	 */
	private ValueUpdater[] vas;

	/**
	 * Tab name to the list of records "tab:host:port:product:property:isDelta", in file order.
	 */
	private Hashtable tabDataHash;
	/**
	 * Tab name to a tab index handed out in first-seen order starting at 0.
	 */
	private Hashtable tabNumHash;
	/**
	 * Key host:port:product to entries "tabIndex|cellIndex|record", built from tabDataHash.
	 */
	private Hashtable mgbleHash; // Mbeans hashtable

	/**
	 * Scanner states for formatCellTitle; NONE is also passed to every CellInfo.
	 */
	private static final byte NONE = -1;
	private static final byte UPPER = 0;
	private static final byte LOWER = 1;

        static final Messages _messages = JBrokerMonitor._messages;

	/**
	 * If the file cannot be opened the error is printed and rethrown. If building fails, the
	 * reader is closed before rethrowing; close errors are only printed.
	 */
	public Console(String fileName)
	    throws Exception
	{
		FileReader fileReader = null;
		try
                {
                    fileReader = new FileReader(fileName);
                }
                catch(Exception e)
                {
                     System.err.println(_messages.get("console.error.unable.to.open.file",fileName));
                     throw e;
                }
		BufferedReader bufferedReader = new BufferedReader(fileReader);
		try
		{
			createConsoleFromBuffer(bufferedReader);
		}
		catch(Exception e)
		{
			try
			{
				bufferedReader.close();
			}
			catch(IOException ioe)
			{
				System.err.println(_messages.get("console.error.io.exception",ioe.getMessage()));
			}
			throw e;
		}

		try
		{
			bufferedReader.close();
		}
		catch(IOException e)
		{
			System.err.println(_messages.get("console.error.io.exception",e.getMessage()));
		}

		try
		{
			fileReader.close();
		}
		catch(IOException e)
                {
                        System.err.println(_messages.get("console.error.io.exception",e.getMessage()));
                }
	}
	/**
	 * Builds from an already open reader and leaves closing it to the caller.
	 */
	private Console(BufferedReader bufferedReader)
	    throws Exception
	{
		try
		{
			createConsoleFromBuffer(bufferedReader);
		}
		catch(Exception e)
		{
			throw e;
		}
	}

    private void createConsoleFromBuffer(BufferedReader bufferedReader)
        throws Exception
    {
		// The order matters: the hashtables must exist before createTabInfo and
		// createValueUpdaters read them, and they are cleared only at the end.
		int entriesInBuffer = 0;	
			
		try
		{
			entriesInBuffer = readBufferAndCreateHashtables(bufferedReader);
		}
		catch(Exception e)
		{
			throw e;
		}

		tabbedPane = new JTabbedPane(); // create an overall tabbed pane
		// Sized by the tab count; createTabInfo fills each slot at its tab index, so indices 0 to
		// n-1 are all used.
		TabInfo[] ti = new TabInfo[entriesInBuffer]; // tab info structure
		
		createTabInfo(ti); // create the TabInfo
		createValueUpdaters();

		createConsole(ti);
		freeHashTables();
    }

    private void createConsole(TabInfo ti[])
    {
    	try
    	{
			// A look-and-feel failure is only reported; the console is still built.
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		}
		catch(Exception e)
		{
			System.err.println(_messages.get("console.look.and.feel",e.getMessage()));
		}

    	grids = new JPanel[ti.length];
    	gridCells = new JPanel[ti.length][];
    	charts = new CellWrapper[ti.length][];
			
    	for(int i=0; i<ti.length; i++)
    	{
			grids[i] = new JPanel();
			// Every tab gets the same square grid because TabInfo is sized by maxGridSize; gaps
			// are 5 pixels.
			grids[i].setLayout(new GridLayout(ti[i].rows, ti[i].columns, 5, 5));
			// createGridCells must run first, because it allocates the gridCells[i] and charts[i]
			// rows that createCharts fills.
			createGridCells(i, ti[i].cells);
			createCharts(i, ti[i].cells);
			tabbedPane.add(ti[i].title, grids[i]);
		}
	}
	 
	private int readBufferAndCreateHashtables(BufferedReader bufferedReader)
		throws Exception
	{
		int numberofTabs = 0;

		numberofTabs = readBuffer(bufferedReader);
		
		// Zero tabs means no line was accepted, that is, no line carried property= without a
		// format error.
		if(numberofTabs <= 0)
		{
		        System.err.println(_messages.get("console.error.config.file"));
			throw new Exception(_messages.get("console.error.config.file"));
		}
		createMgbleHash();

		return numberofTabs;
	}
		 
	private void createTabInfo(TabInfo[] ti)
	{
		String tabName; // name of the tab
		String temp;	 // tabname:hostname:portnum:product:mgble:isDelta - string format
		List al;
		StringTokenizer tokens;
		String hostName;
		String portNumber;
		String productName;
		String mgble;		
		String isDelta;
		String mbleRefLabel; // cell title, prefixed with the product when there are several
		int distinctProducts;
		int distinctServers;
		// Side of the square grid shared by all tabs; for example, 5 records in the largest tab
		// give 3, so 9 slots, and the 4 slots beyond the records stay null.
		int maxGSize = maxGridSize();
		String tabRefLabel; // hostname:portnum
		int numberOfElements;
		int tabNumIndex;
		int mIndex;
		
		for(Enumeration en = tabDataHash.keys(); en.hasMoreElements(); )
		{
			tabName = (String)en.nextElement();
			tabNumIndex = ((Integer)tabNumHash.get(tabName)).intValue();
			al = (List)tabDataHash.get(tabName);
			numberOfElements = al.size();
			ti[tabNumIndex] = new TabInfo(tabName, maxGSize, maxGSize);

			distinctProducts = findDistinctProducts(al); // find and return number of distinct products
			distinctServers = findDistinctServers(al); // find and return number of distinct servers
			// Cell position within the tab; createMgbleHash numbers the same list in the same
			// order, so an updater's cell index points to this slot.
			mIndex = 0;

			for(Iterator it = al.iterator(); it.hasNext(); )
			{
				temp = (String)it.next();
				// Fields are positional: tab, host, port, product, property, delta.
				tokens = new StringTokenizer(temp, ":");
				tabName = tokens.nextToken(); // tabname
				hostName = tokens.nextToken(); // hostname
				portNumber = tokens.nextToken(); // portnumber
				productName = tokens.nextToken(); // product
				mgble = tokens.nextToken(); // mgbleName
				mbleRefLabel = formatCellTitle(distinctProducts, productName, mgble);
				tabRefLabel = formatXLabel(distinctServers,	hostName, portNumber);
				isDelta = tokens.nextToken(); // isDelta

				if(isDelta.equals("true"))
				{
					mbleRefLabel = mbleRefLabel + " (rate/sec)";
				}
				
				// Title is the split property name, optionally prefixed with its product; the
				// second label is host:port.
				ti[tabNumIndex].cells[mIndex++] = new CellInfo(100, 10, 10, 1, NONE, mbleRefLabel, tabRefLabel, "");
			}
		}        					 
	}

	private void createValueUpdaters()
	{
		int numberofPanels;
		int i;
		String[] args = new String[0];
		Properties props = new Properties();
		ORB orb;

		// These properties make ORB.init use the jBroker ORB and RMI delegates.
		props.setProperty("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORBLite");
		props.setProperty("org.omg.CORBA.ORBSingletonClass", "com.syrorio.jbroker.orb.SingletonORB");
		props.setProperty("javax.rmi.CORBA.StubClass", "com.syrorio.jbroker.rmi.StubDelegate");
		props.setProperty("javax.rmi.CORBA.UtilClass", "com.syrorio.jbroker.rmi.UtilDelegate");
		// javax.rmi.CORBA looks up its Util delegate through system properties, not through the
		// ORB init properties.
		System.setProperty("javax.rmi.CORBA.UtilClass",	"com.syrorio.jbroker.rmi.UtilDelegate");
		props.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", "com.syrorio.jbroker.rmi.PortableRemoteObjectDelegate");
		
		orb = ORB.init(args, props);
		vas = new ValueUpdater[mgbleHash.size()];

		i=0;
		for(Enumeration e = mgbleHash.keys(); e.hasMoreElements(); )
		{
			String tmp = (String) e.nextElement();
			// For example, key "localhost:2506:NAMINGAdmin" gives
			// "corbaloc::localhost:2506/jBrokerAdmin" and product "NAMINGAdmin"; a line without a
			// product stores the text "null", which becomes a real null here.
			String hName = "corbaloc::" + tmp.substring(0, tmp.lastIndexOf(":")) + "/jBrokerAdmin";
			String prodName = tmp.substring(tmp.lastIndexOf(":") + 1);
			if(prodName.equalsIgnoreCase("null"))
				prodName = null;
		
			List al = (List) mgbleHash.get(tmp);
			numberofPanels = al.size();
	        String[] mgbleList = new String[numberofPanels];	
			int[] tabInd = new int[numberofPanels];
			int[] gridCellInd = new int[numberofPanels];
            boolean[] flagVal = new boolean[numberofPanels];
			int j = 0;

			for(Iterator it = al.iterator(); it.hasNext(); )
			{
				String mtemp = (String) it.next();
				StringTokenizer tokens1 = new StringTokenizer(mtemp, "|");
				// Entry "tab|cell|record"; skipping the record's tab, host, port and product
				// leaves the property name and then the delta flag.
				int tind = Integer.parseInt(tokens1.nextToken());
				int cind = Integer.parseInt(tokens1.nextToken());
				StringTokenizer tokens2 = new StringTokenizer(tokens1.nextToken(), ":");
				tokens2.nextToken();
				tokens2.nextToken();
				tokens2.nextToken();
				tokens2.nextToken();
				String mgb = tokens2.nextToken();
				mgbleList[j] = mgb;
				tabInd[j] = tind;
				gridCellInd[j] = cind;
				// Boolean.valueOf is true only for "true" in any case, which is what readBuffer
				// writes for delta=YES.
				flagVal[j++] = Boolean.valueOf(tokens2.nextToken()).booleanValue();
			}
			
			vas[i++] = new ValueUpdater(orb, hName, prodName, mgbleList, flagVal, tabInd, gridCellInd);
		}
	}

	private void createGridCells(int index, CellInfo[] cells)
	{
		gridCells[index] = new JPanel[cells.length];
		charts[index] = new CellWrapper[cells.length];
		for(int i=0; i<cells.length; i++)
		{
			gridCells[index][i] = new JPanel();
			gridCells[index][i].setLayout(new BorderLayout());
		
			// Null slots are the grid positions beyond the tab's record count.
			if(cells[i] != null)
				gridCells[index][i].setBorder(BorderFactory.createTitledBorder(
				               (String)cells[i].getProperty("CELL_TITLE", null)));
			else
				gridCells[index][i].setBorder(BorderFactory.createLineBorder(Color.black));
		}
	}
		
	/**
	 * Components are added in index order so that GridLayout fills rows left to right; a blank
	 * label holds the place of each empty slot.
	 */
	private void createCharts(int panel, CellInfo[] cells)
	{
		for(int i=0; i<cells.length; i++)
		{
			if(cells[i] != null)
			{
				//Create a graph and add it to the cell	
				charts[panel][i] = createGraph(cells[i], panel);
				gridCells[panel][i].add(charts[panel][i]);
				grids[panel].add(gridCells[panel][i]);
			}
			else
				grids[panel].add(new JLabel(" "));
		}
	}
	
	private CellWrapper createGraph(CellInfo cell, int panel)
	{
		Axis y = null;
 
		int numberOfDataPoints = 
			cell.getProperty("NUMBER_OF_DATA_POINTS", 100);
		int refreshRate = 
			cell.getProperty("REFRESH_RATE", 30);
		
		Cell c = Cell.createCell(cell, new CellData(numberOfDataPoints));
		
		c.setLinePaint(Color.black);
		c.setCellBackgroundPaint(new GradientPaint(0.0f, 0.0f, Color.white,
													0.0f, 1000.0f, Color.gray));
												
		// Set the tick interval of the first axis
		 y = c.getGraph().getAxis(0);
		 y.setAutoTickValue(false);
		 y.setTickValue(
				new Double((double)numberOfDataPoints/(double)8));
	
		// Group the data panel and cell together
		CellWrapper gp = new CellWrapper(c);
		gp.setBorder(BorderFactory.createCompoundBorder(
		   BorderFactory.createEmptyBorder(4, 4, 4, 4),
		   BorderFactory.createLineBorder(Color.darkGray, 1)));
		return gp;
	}

	/**
	 * Returns the number of distinct tabs seen; on a read error it returns the count reached so
	 * far. hostRef, portRef, tempProduct, tempTab and mBleRef are declared outside the line loop,
	 * so a value set on one line carries over to later lines that omit it, and only isDelta is
	 * reset for each line.
	 */
	private int readBuffer(BufferedReader bufferedReader)
	{
		String temp="";
		String line=null;
		String tempProduct = null;
		String tempTab = null;
		boolean EOFFlag = false;
		int lineNumber = 0;
		String mBleRef=null;
		String hostRef=null;
		String portRef=null;
		Object tabNum=null;
		int tabCount =0;
		byte panelCount = 0;

		while(!EOFFlag)
		{
			try
			{
				line = bufferedReader.readLine();
			}
			catch(Exception e)
			{
				System.err.println(_messages.get("console.error.line.read",
				    Integer.toString(lineNumber),e.getMessage()));
				return tabCount;
			}
	
			if(line == null)
			{
				EOFFlag = true;
			}
	
			if(EOFFlag) break;				
			
			++lineNumber;
			// trim also removes leading and trailing tabs; inner tabs become spaces.
			line = line.trim().replace('\t', ' ');
	
			// Skip comment lines or blank lines
			if((line.length() <= 0) || (line.charAt(0) == '#')) continue;
	
			boolean errorFlag = false;
			String isDelta = "false";
			boolean propsFlag = false;
			StringTokenizer st = new StringTokenizer(line, ";");
	
			while(st.hasMoreTokens())
			{
				String token = st.nextToken();
				StringTokenizer eqTokens = new StringTokenizer(token, "=");
				String propsName = null;
				// StringTokenizer drops empty tokens, so "port=" counts as one token and is
				// rejected, "a=b=c" counts three and is rejected, and only "product" may appear
				// without a value.
				int ntokens = eqTokens.countTokens();
				if(ntokens > 0)
				{
					propsName = eqTokens.nextToken();
				}
				
				if( (ntokens ==0) || (ntokens > 2) ||
				     ( (ntokens == 1) && (!propsName.equalsIgnoreCase("product")) )
				)
				{
					System.err.println(_messages.get("console.error.line",
					    Integer.toString(lineNumber), token));
					// One bad pair discards the whole line.
					errorFlag = true;
					break;
				}

				String propsValue = null;
				if(eqTokens.hasMoreTokens())
				{
					propsValue = eqTokens.nextToken();
				}
			
				// Names are matched ignoring case; unknown names are skipped silently.
				if(propsName.equalsIgnoreCase("property"))
				{ 
					propsFlag = true;
					mBleRef = propsValue;
				}
				else if(propsName.equalsIgnoreCase("product"))
				{ 
					// A bare "product" clears the product that was carried over from earlier
					// lines.
					if(propsValue == null)
						tempProduct = null;
					else
					{
						//strip Admin if it contains Admin
						if(propsValue.lastIndexOf("Admin") > 0)
							propsValue = propsValue.substring(0,
							    propsValue.lastIndexOf("Admin"));
					}
					if(propsValue != null)
						tempProduct = propsValue.toUpperCase() + "Admin";
				}
				else if(propsName.equalsIgnoreCase("port"))
				{ 
					portRef = propsValue;
				}
				else if(propsName.equalsIgnoreCase("host"))
				{ 
					hostRef = propsValue;
				}
				else if(propsName.equalsIgnoreCase("tab"))
				{ 
					tempTab = propsValue;
				}
				else if(propsName.equalsIgnoreCase("delta"))
				{ 
					// Only YES, in any case, marks a delta; any other value leaves "false".
					if(propsValue.equalsIgnoreCase("YES"))
					{
						isDelta = "true";
					}
				}
			}
	
			// Lines without property= are dropped even when they are well formed.
			if(!errorFlag && propsFlag)
			{
				if(hostRef == null)
				{
					hostRef = hostName;
				}
		
				if(portRef == null)
				{
					portRef = portNumber;
				}
				
				if(tempTab == null)
				{
					tempTab = "1st Tab";
				}
					
				// Concatenation turns a null product into the text "null", which later code checks
				// for.
				temp = tempTab + ":" + hostRef + ":" + portRef
					+ ":" + tempProduct + ":" + mBleRef + ":" + isDelta;
				
				if(tabDataHash == null)
				{
					tabDataHash = new Hashtable();
				}
				if(tabNumHash == null)
				{
					tabNumHash = new Hashtable();	
				}
				tabNum = tabNumHash.get(tempTab);
				if(tabNum == null)
				{
					// The first line that names a tab fixes its index.
					tabNum = new Integer(tabCount++);
					tabNumHash.put(tempTab, tabNum);
				}
				
				// Finished reading all props on a line, hold the 
				// name and corresponding value in our hashtables
			
				List al = (List) tabDataHash.get(tempTab);
				if (al == null) 
				{
					al = new ArrayList();	
					tabDataHash.put(tempTab, al);
				}	
				al.add(temp);
				panelCount++;
			}
        }
		return tabCount;
	}

	/**
	 * Regroups every tab's records by host:port:product and tags each with its tab index and its
	 * position in that tab's list.
	 */
	private void createMgbleHash()
	{	
        String hostname;
        String tabname;
        String mbeanrefval;

        if(mgbleHash == null)
			mgbleHash = new Hashtable();
		int panelnum;
		int tabnum;
		
		for(Enumeration e1 = tabDataHash.keys(); e1.hasMoreElements(); )
		{
			tabname = (String)e1.nextElement();
			List tempv = (List)tabDataHash.get(tabname);
			tabnum = ((Integer)tabNumHash.get(tabname)).intValue();
			panelnum = 0;

			for(Iterator it = tempv.iterator(); it.hasNext(); )
			{
				String tempval = (String)it.next();
				
				// key is hostname:portnum:product
				StringTokenizer tokens2 = new StringTokenizer(tempval, ":");
				tokens2.nextToken();
				hostname = tokens2.nextToken() +":" + tokens2.nextToken() +
				                    ":" + tokens2.nextToken();
                mbeanrefval = "";
                List mgbleValues = (List)mgbleHash.get(hostname);				                    
                if(mgbleValues == null)
                {
                	mgbleValues = new ArrayList();
                	mgbleHash.put(hostname,mgbleValues);
                }					                    	
				// For example "0|2|Main:localhost:2506:null:HeapUsed:false" is the third record of
				// tab 0.
				mgbleValues.add(mbeanrefval+tabnum+"|"+(panelnum++)+"|"+tempval);
			}
		}        					 		
	}

	/**
	 * Prints every key of a table of lists followed by its entries.
	 */
	private void enumerateHash(Hashtable h)
	{
	 	for(Enumeration e = h.keys(); e.hasMoreElements();)
		{
			String s1 = (String) e.nextElement();
			System.out.println (s1);
			for(Iterator it = ((List)h.get(s1)).iterator(); it.hasNext(); )
			{
				System.out.println((String)it.next());
			}
		}
	}

	/**
	 * Splits a camel-case name into words. "HeapMemoryUsed" gives "Heap Memory Used". For an
	 * upper-case run, the last capital starts the next word: "ORBThreads" gives "ORB Threads". A
	 * run of two stays joined: "ABc" stays "ABc".
	 */
	private String formatCellTitle(int distinctProducts, String product,
							String mgble)
	{
		String temp2 = "";
		String temp3 = "";
		StringCharacterIterator sci = new StringCharacterIterator(mgble);
		int state = NONE;

		//split the mgble name into words at case changes
		for(char c=sci.first(); c != CharacterIterator.DONE; c=sci.next())
		{
			if(Character.isUpperCase(c))
			{
				if(state == LOWER) 
				{
					temp3 += temp2;
					temp2 = " " + c;
				}
				else
					temp2 += c;
				state = UPPER;
			}
			else
			{
				if(state == UPPER)
				{
					// Length over 2 means at least two capitals are buffered, so all but the last
					// are flushed as one word.
					if(temp2.length() > 2)
					{
						String temp4 = temp2.substring(0, temp2.length()-1);
						temp3 += temp4;
						temp2 = " " + temp2.substring(temp2.length()-1) + c;
					}
					else
						temp2 += c;
				}
				else
					temp2 += c;
				state = LOWER;
			}
		}

		String temp = temp3 + temp2;

		//if more than one product put product as prefix to mbean name
		if((distinctProducts>1) && (!product.equalsIgnoreCase("null")))
		{
			// For example "NAMINGAdmin" with "Heap Used" gives "NAMING:Heap Used".
			temp = stripAdmin(product) + ":" + temp;
		}

		return temp;
	}

	/**
	 * The server count is not used; the label is always host:port.
	 */
	private String formatXLabel(int distinctServers, String hostName, 
								String portNumber)
	{
			return hostName+":"+portNumber;	
	}

	/**
	 * Counts changes between consecutive records, ignoring case, so the keys A, B, A count 3 and
	 * not 2.
	 */
	private int findDistinctProducts(List al)
	{
		String hostName;
        String portNumber;
      	String productName;
      	StringTokenizer tokens;
      	String hostRef="";

		int nproducts = 0;
		for(Iterator it = al.iterator(); it.hasNext(); )
		{
			String temp = (String)it.next();
			tokens = new StringTokenizer(temp, ":");
			tokens.nextToken(); // tabname
			hostName = tokens.nextToken();
			portNumber = tokens.nextToken();
			productName = tokens.nextToken();
			String hostRef1 = hostName +":"+ portNumber +":"+ productName;

			if(!hostRef1.equalsIgnoreCase(hostRef))
			{
				nproducts++;
				hostRef=hostRef1;
			}	
		}
		return nproducts;
	}

	/**
	 * Same consecutive-change count, over host:port only.
	 */
	private int findDistinctServers(List al)
	{
		String hostName;
        String portNumber;
      	StringTokenizer tokens;
      	String hostRef="";
      	int nservers = 0;

		for(Iterator it = al.iterator(); it.hasNext(); )
		{
			String temp = (String)it.next();
			tokens = new StringTokenizer(temp, ":");
			tokens.nextToken(); // tabname
			hostName = tokens.nextToken();
			portNumber = tokens.nextToken();
			String hostRef1 = hostName + ":" + portNumber;

			if(!hostRef1.equalsIgnoreCase(hostRef))
			{
				nservers++;
				hostRef = hostRef1;
			}	
		}

		return nservers;
	}
	
	private String stripAdmin(String productName)
	{
		String adminStr="Admin";
		int index = productName.lastIndexOf(adminStr);
		// Strips the text only when "Admin" ends the name.
		if (index == productName.length()-adminStr.length())
			productName = productName.substring(0, productName.lastIndexOf(adminStr));
		return productName;
	}
	
	/**
	 * Smallest side whose square holds the largest tab's record count, at least 1; for example, 10
	 * records give 4.
	 */
	private int maxGridSize()
	{
		int gsize = 1;
		int numberofPanels;
		for(Enumeration e1 = tabDataHash.keys(); e1.hasMoreElements(); )
		{
			String tabName = (String)e1.nextElement();
			List arr = (List)tabDataHash.get(tabName);
			numberofPanels = arr.size();
			while(true)
			{
				if(numberofPanels <= gsize*gsize)
					break;
				gsize++;
			}
		}
		return gsize;
	}

	/**
	 * Appends the point to the cell's data, records the connection state and repaints that cell.
	 */
	private void addDataPoint(int panelIndex, int chartIndex, Number dataPoint,
							boolean isFirstDataPoint, long timePeriod, boolean isConnected)
	{
		charts[panelIndex][chartIndex].getCell().getCellData().addDataPoint(dataPoint, isFirstDataPoint, timePeriod);
		charts[panelIndex][chartIndex].getCell().setConnected(isConnected);
		charts[panelIndex][chartIndex].repaint();
	}

	/**
	 * Nothing reads these tables after construction; the updaters keep their own arrays.
	 */
	private void freeHashTables()
	{
		tabDataHash = null;
		tabNumHash = null;
		mgbleHash = null;
	}

    protected void update(int tindex, int cindex, Number mvalue,boolean flagvalue,
							long intervalTime, boolean isConnected)
    {
		addDataPoint(tindex, cindex, mvalue,	
									flagvalue, intervalTime, isConnected);
	}

	public JTabbedPane getTabbedPane() { return tabbedPane; }		
	/**
	 * Hands this console to each updater in turn.
	 */
	public void update()
	{
		for(int i=0; i<vas.length; i++)
			vas[i].update(this);
	}
}
