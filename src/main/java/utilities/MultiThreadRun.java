/*
 * Starts background work by name: each method builds MyThread objects from a task name, sometimes
 * with a list of Machines, and starts them without waiting. startConfiguredTasks decides which
 * named tasks run, and the public entry points differ only in the flags they pass or the single
 * task they start.
 */
package utilities;

import RS232.ABXPentra80;
import RS232.FlexorE;
import RS232.HumaCount60TS;
import RS232.MICROS60;
import RS232.MindrayBC3600;
import RS232.NihonKodhen;
import RS232.SelectraJunior;

import TCPIP.AbbottAlinitym;
import TCPIP.GeneXpert;
import TCPIP.MindrayBC6200;
import TCPIP.SYSMEX;
import TCPIP.SYSMEXXS1000i;

import java.util.List;

public class MultiThreadRun {

	private String equipment;

	MICROS60 abx = null;
	RS232.BT3000PlusChameleon btRSobj = null;
	SelectraJunior selobj = null;
	MindrayBC6200 mindrayBC6200 = null;
	ABXPentra80 pentra80Obj = null;
	MindrayBC3600 minbc3600obj = null;
	NihonKodhen nihonKodhen = null;
	HumaCount60TS humcnt60tsobj = null;
	GeneXpert geneXpert = null;

	AbbottAlinitym abbottAlinitym = null;
	SYSMEX sysmex = null;

	FlexorE flexObj = null;
	SYSMEXXS1000i sys1000iObj = null;

	MindrayBC6200 mindrayBC6200obj = null;

	/**
	 * Starts every named task: the four base tasks, the serial task and the four extended ones.
	 */
	public void startTasks() {
		startConfiguredTasks(true, true);
	}

	/**
	 * Only the four base tasks, with neither the serial task nor the extended ones.
	 */
	public void startServiceTasks() {
		startConfiguredTasks(false, false);
	}

	/**
	 * The base tasks plus the serial task, without the extended ones.
	 */
	public void startUiTasks() {
		startConfiguredTasks(true, false);
	}

	public void startSerialDiagnosticsTasks() {
		Thread t = new MyThread("Start-All-Serial-Machines");
		t.start();
	}

	public void startSerialDiagnosticsTasks(List<Machines> serialMachines) {
		Thread t = new MyThread("Start-All-Serial-Machines", serialMachines);
		t.start();
	}

	/**
	 * List.of rejects a null element, so networkMachine must be non-null.
	 */
	public void startNetworkMachine(Machines networkMachine) {
		Thread t = new MyThread("Start-All-Ip-Machines", List.of(networkMachine));
		t.start();
	}

	public void startSerialMachine(Machines serialMachine) {
		startSerialDiagnosticsTasks(List.of(serialMachine));
	}

	public void startFewTasks() {
		startServiceTasks();
	}

	/**
	 * Threads are started and never joined, so this returns at once and the tasks run concurrently
	 * in no fixed order.
	 */
	private void startConfiguredTasks(boolean includeSerialMachines, boolean includeExtendedTasks) {
		Thread Thread1 = new MyThread("Start-All-Folder-Machines");
		Thread Thread2 = new MyThread("Start-All-Ip-Machines");
		Thread Thread4 = new MyThread("Check-And-Post-Results");
		Thread Thread6 = new MyThread("Create-SDW");

		Thread1.start();
		Thread2.start();
		Thread4.start();
		Thread6.start();

		if (includeSerialMachines) {
			Thread Thread3 = new MyThread("Start-All-Serial-Machines");
			Thread3.start();
		}

		if (includeExtendedTasks) {
			Thread Thread5 = new MyThread("get-tests");
			Thread Thread7 = new MyThread("Post-Alinity-Results");
			Thread Thread8 = new MyThread("Generate-Alinity-Results");
			Thread Thread9 = new MyThread("Post-Epicenter-Results");

			Thread5.start();
			Thread7.start();
			Thread8.start();
			Thread9.start();
		}
	}







	public void startIPMACHINETasks()
	{

		Thread Thread2 = new MyThread("Start-All-Ip-Machines");

		Thread2.start();

		System.out.println("All threads have been started from main thread.");
	}


}
