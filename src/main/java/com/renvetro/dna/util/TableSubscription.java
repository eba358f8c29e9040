/*
 * Keeps a TableModelAdapter filled from a service subscription that the constructor starts. The
 * first recovery builds the model around the recovered table and calls the recoveryComplete hook.
 * Later recoveries and every update append their rows to that model's table.
 */
package com.renvetro.dna.util;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.client.SubscriptionCallbackAdapter;
import com.renvetro.dna.client.SubscriptionRunner;
import com.renvetro.dna.data.Table;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TableSubscription extends SubscriptionCallbackAdapter {
  private static Logger logger = Logger.getLogger("com.renvetro.dna.gui.TableSubscription");
  Service service;
  String table;
  String recQuery;
  SubscriptionRunner subscription;
  TableModelAdapter model;
  boolean firstTime = true;
  private int updateCount = 0;

  public TableSubscription(Service service, String table, String recQuery) {
    this.service = service;
    this.table = table;
    this.recQuery = recQuery;
    subscription = service.subscribe(this, table);
  }

  public TableModelAdapter getModel() {
    return model;
  }

  public void stopSubscription() {
    subscription.stop();
  }

  @Override
  public Object getRecoveryQuery(Service service, String table) {
    // When a recovery query was given, it is sent as a char array instead of the inherited
    // default.
    return null == recQuery ? super.getRecoveryQuery(service, table) : recQuery.toCharArray();
  }

  @Override
  public void recover(Service service, String table, Object recoveryData) {
    Table recTable = service.getDataManager().toIndexTable(recoveryData);
    int size = recTable.getSize();
    if (logger.isLoggable(Level.INFO)) logger.log(Level.INFO, "Recovered " + size + " rows for table " + table);
    // Only the first recovery creates the model, so later ones append to it instead of replacing
    // it.
    if (firstTime) {
      model = createTableModelAdapter(recTable);
      recoveryComplete();
    }
    if (!firstTime && size > 0) model.getTable().append(recTable);
    firstTime = false;
  }

  public void recoveryComplete() {
  }

  protected TableModelAdapter createTableModelAdapter(Table table) {
    return new TableModelAdapter(table);
  }

  @Override
  public void update(Service service, String func, String table, Object updateData) {
    updateCount++;
    Table recTable = service.getDataManager().toTable(updateData);
    int size = recTable.getSize();
    // Relies on a recovery having run first, since model is only created in recover.
    if (size > 0) model.getTable().append(recTable);
    // Logs once every 100 updates.
    if (updateCount % 100 == 0 && logger.isLoggable(Level.INFO))
      logger.log(Level.INFO, "Handled " + updateCount + " updates");
  }
}
