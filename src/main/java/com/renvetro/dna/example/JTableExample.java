/*
 * Shows a live table from the GUI_TEST_DEMO service in a Swing window. main sets up the transport
 * and builds the frame, then opens a TableSubscription on child; when its recovery completes, the
 * subscription's model is given to the JTable on the event dispatch thread. The main thread then
 * sleeps to keep the subscription running and stops it afterwards, while closing the window exits
 * the process.
 */
package com.renvetro.dna.example;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.discovery.DiscoveryClient;
import com.renvetro.dna.util.TableModelAdapter;
import com.renvetro.dna.util.TableSubscription;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

public class JTableExample extends JFrame {

	protected JTable jtable;

	public JTableExample(String title) {
		super(title);
		// The initial size is replaced when pack() sizes the frame to its contents.
		setSize(150, 150);

		addWindowListener(new WindowAdapter() {
			@Override
            public void windowClosing(WindowEvent we) {
				// Closing disposes the frame and ends the whole JVM, along with the subscription.
				JTableExample.this.dispose();
				System.exit(0);
			}
		});
		init();
		pack();
		setVisible(true);
	}

	private void init() {
		jtable = new JTable();
		// One shared renderer is registered for Object and each primitive class, so columns whose
		// model reports any of these classes all get the same text rendering.
		DefaultTableCellRenderer defaultTableCellRenderer = new DefaultTableCellRenderer(); // to render left-aligned etc.
		jtable.setDefaultRenderer(Object.class, defaultTableCellRenderer);
		jtable.setDefaultRenderer(boolean.class, defaultTableCellRenderer); 
		jtable.setDefaultRenderer(char.class, defaultTableCellRenderer);
		jtable.setDefaultRenderer(byte.class, defaultTableCellRenderer);
		jtable.setDefaultRenderer(short.class, defaultTableCellRenderer);
		jtable.setDefaultRenderer(int.class, defaultTableCellRenderer);
		jtable.setDefaultRenderer(long.class, defaultTableCellRenderer);
		jtable.setDefaultRenderer(float.class, defaultTableCellRenderer);
		jtable.setDefaultRenderer(double.class, defaultTableCellRenderer);
		// With auto-resize off, columns keep their own widths and the scroll pane scrolls
		// horizontally instead.
		jtable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		JScrollPane pane = new JScrollPane(jtable);
		getContentPane().add(pane);
	}

	public static void main(String argv[]) {
		initTransport();
		final JTableExample myExample = new JTableExample("JTable Example");

		try {
			String serviceName = "GUI_TEST_DEMO";
			// get access to the service:
			DiscoveryClient disco = new DiscoveryClient();
			Service service = disco.getService(serviceName);

			// creating the table subscription handler
			TableSubscription handler = new TableSubscription(service, "child", "0#child"){
				@Override
				public void recoveryComplete() {
					// Swing components must be changed on the event dispatch thread, so the model
					// swap is queued with invokeLater.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							myExample.setModel(getModel());
						}
					});
				}
				@Override
				protected TableModelAdapter createTableModelAdapter(Table table) {
					return new TableModelAdapter(table);
				}
			};
			// keep the subscription running
			Thread.sleep(200000000);
			handler.stopSubscription();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setModel(TableModel model) {
		jtable.setModel(model);
	}
	
	/** initTransport
	 *  Initialize the communication transport
	 */
	private static void initTransport() {
		Properties props = new Properties();
		props.put("id","TibcoEMS");
		props.put("className", "com.renvetro.dna.comm.ems.TibcoEMSTransport");
		props.put("provider", "tibjmsnaming://ems-a.example:7053");
		props.put("connectionFactory", "FTTopicConnectionFactory");
		props.put("username", "svcuser1");
		props.put("password", "PASSWORD_PLACEHOLDER");
		
		props.put("ENV", "dev1");
		
		TransportFactory tscFactory = TransportFactory.getInstance();
		tscFactory.getTransport(props);
	}
}
