/*
 * Gathers helpers for the desktop program: it lists serial ports, fills Swing combo boxes and
 * tables, fetches a JSON array over HTTP, copies files and finds a local IPv4 address. It also
 * runs the loops that serve network and folder-based analyzers. Both network loops read their
 * machine list from H2Connection and handle the machines one after another. They push strings from
 * a static OutQueue to each connected socket while a ClientThread reads from that socket. The
 * folder loop checks each folder-type machine once per call, picks a file-detection rule by
 * machine name and passes any pending file to FileMgt.
 */
package utilities;

import TCPIP.ClientThread;
import TCPIP.tcpsettings;

import dbConnection.H2Connection;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import jssc.SerialPortList;

import log.AddToDisplay;
import log.DisplayMessageType;
import log.logger;

import org.json.JSONArray;

public class OtherUtilities 
{
	
	//Variable Declaration
	String read;
	/**
	 * These per-machine arrays are sized and reset by startAllIpMachines; index i in each refers
	 * to the same machine in the list it loaded.
	 */
	boolean first[] = null;

	String messages[] = null;

	DataOutputStream outToEquipment[] = null;
	ArrayList<ServerSocket> welcomeSocket = new ArrayList<>();
	Socket[] connSock = null;
	Iterator[] list = null;

	/**
	 * Static and separate from the queue in MultiPortStringServer; reading and removing here lock
	 * on the queue object.
	 */
	static Queue<String> OutQueue = new LinkedList<>();

	private static String ASTMMsgs[] = null;

	boolean stopped[] = null;
	
	//Get Available COM Ports
	public String[] getAvailableCOMPorts() {
		
		//Method Declaration
		List<String> portList = new ArrayList<String>();
		
		//Get available ports
		String[] portNames = SerialPortList.getPortNames();
		
		//Add to list
		for (String portName : portNames) {
			portList.add(portName);
		}
		
		// Returns the array from SerialPortList as is; it is empty when no ports are found.
		return portNames;
		
	}
	
	//Combo Box Items
	public void setComboBoxItems(JComboBox<String> comboBox, String[] items) {
		// Clearing first makes the box show exactly the given items, in array order.
		comboBox.removeAllItems();
		for (String item : items) {
			comboBox.addItem(item);
		}
	}

	/**
	 * Sends a GET, which is the builder's default, and blocks for the whole body. Only status 200
	 * is accepted; any other code, including other 2xx codes, throws a RuntimeException. A body
	 * that is not a JSON array makes the JSONArray constructor throw.
	 */
	public static JSONArray  getJsonFromApi(String apiUrl) throws Exception 
	{
		
		AddToDisplay.Display("Started Receiving Tests ", DisplayMessageType.INFORMATION);
		HttpClient client = HttpClient.newHttpClient();
		HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(apiUrl))
				.build();

		HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
		AddToDisplay.Display("Started Receiving Tests " + response.body(), DisplayMessageType.INFORMATION);

		if (response.statusCode() == 200) {
			AddToDisplay.Display("Successfully Received Test " + response.body().toString(), DisplayMessageType.INFORMATION);
			return new JSONArray(response.body());
		} else {
			AddToDisplay.Display("Failed to Receive Tests " + response.toString(), DisplayMessageType.INFORMATION);
			throw new RuntimeException("HTTP request failed with code: " + response.toString());
		}
	}

	//Combo Box Model
	public void setComboBoxModel(JComboBox<String> comboBox, List<String> items) {
		// Building a fresh model and setting it once replaces the whole list in one step rather
		// than item by item.
		DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
		for (String item : items) {
			model.addElement(item);
		}
		comboBox.setModel(model);
	}
	
	//Copying Files Using File Channel
	public static void duplicateFileUsingChannel(String sourcePath, String destPath) throws IOException {
        File sourceFile = new File(sourcePath);
        File destFile = new File(destPath);

        // FileOutputStream creates or truncates the destination, so an existing file is
        // overwritten; both channels close when the block ends.
        try (FileChannel sourceChannel = new FileInputStream(sourceFile).getChannel();
             FileChannel destChannel = new FileOutputStream(destFile).getChannel()) {
            
            destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
            
        }
    }
	
	//Copying Files using files Copy
	public static void duplicateFileUsingFilesCopy(String sourcePath, String destPath) throws IOException {
        // With no copy options, Files.copy throws FileAlreadyExistsException if the destination
        // exists, unlike the channel version above.
        Files.copy(new File(sourcePath).toPath(), new File(destPath).toPath());
    }
	
	/**
	 * Returns the first IPv4 address of the first interface whose name starts with "eth", in the
	 * order the system lists them; returns null rather than "" when none is found or listing
	 * fails.
	 */
	public String getMachineIpAddress() {
        String ipAddress = "";

        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (networkInterface.getName().startsWith("eth")) {
                    Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                    while (inetAddresses.hasMoreElements()) {
                        InetAddress inetAddress = inetAddresses.nextElement();
                        if (inetAddress instanceof Inet4Address) {
                            ipAddress = inetAddress.getHostAddress();
                            return ipAddress;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return null;
    }

	/**
	 * Ports come from each machine's stored port text, and non-numeric text throws
	 * NumberFormatException here. startServers handles the ports in turn and returns only after
	 * each has connected, so this call blocks; a null address from getMachineIpAddress makes it
	 * listen on loopback.
	 */
	public void startIpPortMachines()
	{
		MultiPortStringServer multiPortStringServer = new MultiPortStringServer();
		H2Connection h2Connection = new H2Connection();

		List<Machines> allMachinesWithIps =	h2Connection.returnMachinesListWithIps();

		List<Integer> allPorts = new ArrayList<>();

		String ipAddress =  getMachineIpAddress();

		allMachinesWithIps.forEach(allMachinesWithIp -> {
			allPorts.add(Integer.valueOf(allMachinesWithIp.getPort()));
		});

		multiPortStringServer.startServers(allPorts, ipAddress);

	}

	//Start All Machines with IP and Port
	public void startAllIpMachines()
	{
		//Objects Declaration

		H2Connection h2Connection = new H2Connection();

		//Get All Machine BY IP address
		List<Machines> allMachinesWithIps =	h2Connection.returnMachinesListWithIps();

		// One slot per machine. first[i] stays true until machine i is connected.
		connSock = new Socket[allMachinesWithIps.size()];
		outToEquipment = new DataOutputStream[allMachinesWithIps.size()];
		stopped = new boolean[allMachinesWithIps.size()];
		first = new boolean[allMachinesWithIps.size()];
		Arrays.fill(first, true);

		//Loop through machines details

		for(int i = 0; i< allMachinesWithIps.size(); i++)
		{


			try {

				// When SERVER_MODE is false, this binds the machine's port on all interfaces and
				// waits for the equipment; otherwise it connects out to the machine's stored IP
				// and port.
				if(!tcpsettings.SERVER_MODE) {//SERVER MODE

					//Creating server
					AddToDisplay.Display(allMachinesWithIps.get(i).getMachineName() + " handler started...", DisplayMessageType.TITLE);
					AddToDisplay.Display("Starting Server socket on port " + allMachinesWithIps.get(i).getPort(), DisplayMessageType.INFORMATION);


					// A non-numeric port throws NumberFormatException, which the IOException
					// handler below does not catch, so it ends the whole method.
					int myport = Integer.parseInt(allMachinesWithIps.get(i).getPort());

					ServerSocket serverSocket = new ServerSocket(myport);

					welcomeSocket.add(serverSocket);
					
					AddToDisplay.Display("Waiting for Equipment connection...", DisplayMessageType.INFORMATION);

					connSock[i] = serverSocket.accept();

				} else {//CLIENT MODE

					//Creating Client
					AddToDisplay.Display(allMachinesWithIps.get(i).getMachineName() + " handler started...", DisplayMessageType.TITLE);
					AddToDisplay.Display("Starting Client socket on IP " + tcpsettings.EQUIPMENT_IP + " on port  " + tcpsettings.PORT, DisplayMessageType.INFORMATION);

					
					connSock[i] = new Socket(allMachinesWithIps.get(i).getIpaddress(),  Integer.parseInt(allMachinesWithIps.get(i).getPort()));
				}
				
				// From here on, a failure counts as a dropped connection rather than a failure to
				// open one.
				first[i] = false;

				if(!tcpsettings.SERVER_MODE) connSock[i].setKeepAlive(true);
				ClientThread client = new ClientThread(connSock[i], "SYSMEX XS-1000i");
				client.start();
				outToEquipment[i] = new DataOutputStream(connSock[i].getOutputStream()); 
				AddToDisplay.Display(OutQueue.toString(), DisplayMessageType.TITLE);


				// The loop has no break: it keeps polling the queue until stopped[i] becomes true
				// or a write throws, and machine i+1 is not opened before then.
				while(!stopped[i]) {


					synchronized (OutQueue) {
						while (!OutQueue.isEmpty()) {
							System.out.println("Message found in sending queue");
							AddToDisplay.Display("Message found in sending queue", DisplayMessageType.TITLE);
							// Removed only once written, so a failed write leaves it queued.
							String message = OutQueue.peek();
							outToEquipment[i].writeBytes(message);
							OutQueue.remove();

							AddToDisplay.Display(message + "sent successfully", DisplayMessageType.INFORMATION);

						}

					}
				}


			} catch (IOException e) { System.err.println(e.getMessage());
			// first[i] tells the two failure cases apart: still true means the bind, accept or
			// connect failed; false means the connection was open and then failed.
			if(first[i]) {
				if(tcpsettings.SERVER_MODE)
					AddToDisplay.Display("could not listen on port :" + tcpsettings.PORT + " " + e.getMessage(), DisplayMessageType.ERROR);
				else
					AddToDisplay.Display("could not connect to server: " + tcpsettings.EQUIPMENT_IP + " on port :" + tcpsettings.PORT + " " + e.getMessage(), DisplayMessageType.ERROR);
			}
			else {
				AddToDisplay.Display("SYSMEX XN-550 client is now disconnected!", DisplayMessageType.WARNING);
				logger.Logger(e.getMessage());
			}
			} finally {
				// The listening socket is not used again once this machine's handling ends.
				for (ServerSocket listening : welcomeSocket) {
					try {
						// Every listening socket in the list is closed, including ones from
						// earlier machines; closing one that is already closed has no effect.
						listening.close();
					} catch (IOException ignored) {
					}
				}
			}

		}



	}

	//Start All Machines With File Paths
	public void startAllMachinesWithFolders()
	{
		//Objects Declaration
		H2Connection h2Connection = new H2Connection();
		// Loads the folder-type machines and runs one check pass over them.
		startAllMachinesWithFolders(h2Connection.returnMachinesListWithFolders());
	}

	public void startAllMachinesWithFolders(List<Machines> folderMachines)
	{
		if(folderMachines == null || folderMachines.isEmpty())
		{
			return;
		}


		//Loop through machines details
		for (Machines machine : folderMachines) {
			// Machines that FolderLocationRuntime reports as not ready are skipped before the type
			// check.
			if (!FolderLocationRuntime.isMachineReadyForFolderProcessing(machine)) {
				continue;
			}
			String folderPath = resolveFolderPathForMachine(machine);
			String connType = machine.getConnection_type();

			// Only the folder connection types, compared ignoring case, or the GENEXPERT machine
			// go on; GENEXPERT qualifies whatever its connection type.
			if(!("Folder Location").equalsIgnoreCase(connType) && !("Folder Path").equalsIgnoreCase(connType) && !("GENEXPERT").equalsIgnoreCase(machine.getMachineName())) {
				continue;
			}

			try {

				FileMgt fileMgt = new FileMgt();
				Boolean isValidFilePath_tf = fileMgt.isValidDirectoryPath(folderPath);

				if (isValidFilePath_tf.equals(true))
				{
					boolean isCobasC311 = "Cobas c311".equalsIgnoreCase(machine.getMachineName());
					// The detection rule is chosen by machine name, ignoring case. Humastar 200
					// reads its output worklist, GENEXPERT looks for a pending file, Cobas c311
					// checks that a next pending file exists, and every other machine uses the
					// general updated-file check.
					boolean hasUpdatedFile = "Humastar 200".equalsIgnoreCase(machine.getMachineName())
							? fileMgt.hasUpdatedOrModifiedFileFromOutputWorklist(folderPath)
							: "GENEXPERT".equalsIgnoreCase(machine.getMachineName())
							? fileMgt.hasPendingGenexpertFile(folderPath)
							: isCobasC311
							? fileMgt.getNextPendingCobasC311File(folderPath) != null
							: fileMgt.hasUpdatedOrModifiedFile(folderPath);

					if (hasUpdatedFile)
					{
						// Get the recently updated or modified file
						File updatedAndUnReadFile = "Humastar 200".equalsIgnoreCase(machine.getMachineName())
								? fileMgt.getUpdatedUnreadFileFromOutputWorklist(folderPath)
								: "GENEXPERT".equalsIgnoreCase(machine.getMachineName())
								? fileMgt.getNextPendingGenexpertFile(folderPath)
								: isCobasC311
								? fileMgt.getNextPendingCobasC311File(folderPath)
								: fileMgt.getUpdatedUnreadFile(folderPath);
						// The file is looked up again after the check above, so it can be null
						// here; for Cobas c311 this is a second call to the same lookup, and the
						// two calls can differ.
						if (updatedAndUnReadFile != null) {

							// This is only a notice: a file checked before is still processed
							// below.
							if(fileMgt.wasFilePreviouslyChecked(updatedAndUnReadFile))
							{
								AddToDisplay.Display("File was modified again after a previous check. Rechecking: " + updatedAndUnReadFile.getAbsolutePath(), DisplayMessageType.INFORMATION);
							}

							String prefix = "GENEXPERT".equalsIgnoreCase(machine.getMachineName())
									? "Next pending file for "
									: "Most recently changed file for ";
							AddToDisplay.Display(prefix + machine.getMachineName() + ": " + updatedAndUnReadFile.getAbsolutePath(), DisplayMessageType.INFORMATION);

							fileMgt.processFolderMachineFile(machine, updatedAndUnReadFile);
						}

					}

				} else if (isValidFilePath_tf.equals(false)) {

					System.err.println("Invalid File Pathe....");
				}

			} catch (Exception ex) {
				// A failure for one machine, including one from FileMgt, is printed, and the loop
				// goes on to the next machine.
				System.err.println( "ASFHOI..HGHJ GG" + ex.getMessage());

			}

		}
		return;
	}

	/**
	 * GENEXPERT always reads from AnalyzerResults under the JVM working directory, ignoring its
	 * stored path; other machines use their stored file path, and a null machine gives null.
	 */
	private String resolveFolderPathForMachine(Machines machine) {
		if (machine == null) {
			return null;
		}
		if ("GENEXPERT".equalsIgnoreCase(machine.getMachineName())) {
			return Paths.get(System.getProperty("user.dir"), "AnalyzerResults").toString();
		}
		return machine.getFilePath();
	}
	
	
	//Populating Combo Boxes
public void populateComboBox(JComboBox<String>  comboBox, List<String> myList)
{
	
	// Does the same as setComboBoxItems, but from a list; a null list throws NullPointerException.
	comboBox.removeAllItems();
	
	myList.forEach( item -> {
		comboBox.addItem(item);
	});
}	
	


public void mappingData(JTable table, List<LisTestParameters> lisTestParameterses)
{

	// Set the row height
		table.setRowHeight(50);

	// Get the default model and clear existing data
		DefaultTableModel model = (DefaultTableModel) table.getModel();

		// Clearing rows first means each call shows only the given parameters.
		model.setRowCount(0);


		// Add a row for each test parameter
		lisTestParameterses.forEach(parameter -> {
			// The row number is read before the row is added, so rows are numbered from 1: the
			// first row gets 0 + 1.
			model.addRow(new MappingModelItemCell(
			parameter.getList_id(),
				
				parameter.getTestId(),
				parameter.getParameterId(),
				parameter.getParameterName(),
				parameter.getSystemTestCode(),
				parameter.getMachineId())
				.toTableRow(table.getRowCount() + 1));

		});
		
		// The editor uses only the first parameter's machine id, or "" when the list is empty.
		String machineId = lisTestParameterses.isEmpty() ? "" : lisTestParameterses.get(0).getMachineId();
        setupComboBoxEditor(table, machineId);

}

/**
 * Sets up the system code cell editor on column 5 for the given machine.
 */
private void setupComboBoxEditor(JTable table, String machineId) {
	// Make sure the column index is within bounds
	if (table.getColumnModel().getColumnCount() <= 5) {
		// Index 5 is the sixth column, so a table with five or fewer columns gets no editor, only
		// this message.
		System.err.println("Column index 5 doesn't exist in the table");
		return;
	}
	
	// Create the editor for the machine
	table.getColumnModel().getColumn(5).setCellEditor(new SystemCodeCellEditor(machineId));
}


	
}
