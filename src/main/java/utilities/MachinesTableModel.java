/*
 * Builds a table model of all registered machines, loading the list from the local database each
 * time an instance is created and pairing eight column headers with machine accessors.
 */
package utilities;

import dbConnection.H2Connection;

import java.util.List;

public class MachinesTableModel {
    H2Connection h2Connection=new H2Connection();
    public List<Machines> myDbMachines = h2Connection.returnMachinesList();

    public FunctionalTableModel<Machines> model = new FunctionalTableModel<>(
            myDbMachines,
            new String[]{"Id", "Name", "Serial Number","Folder Location", "Ip Address", "Port","Connection Type", "COM Port"},
            Machines::getMachineId,
            Machines::getMachineName,
            Machines::getSerialNumber,
            Machines::getFilePath,
            Machines::getIpaddress,
            Machines::getPort,
            Machines::getConnection_type,
            Machines::getComport
    );

}
