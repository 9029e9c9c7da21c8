package fr.ac6.utils.swt;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Listener of a TableColumn that sorts the rows of its Table by the text of that column, up on the
 * first click and then alternately down and up. Each row is moved with its texts, images, checked
 * state, data and the data keyed by its column-0 text.
 */
public class SortTableItemListener implements SelectionListener {

	@Override
	public void widgetSelected(SelectionEvent e) {
		TableColumn column = (TableColumn) e.widget;
		Table table = column.getParent();
		int index = table.indexOf(column);
		int direction = (table.getSortColumn() == column && table.getSortDirection() == SWT.UP) ? SWT.DOWN : SWT.UP;

		Comparator<TableItem> comparator = Comparator.comparing(item -> item.getText(index), Collator.getInstance());
		TableItem[] items = table.getItems();
		Arrays.sort(items, direction == SWT.UP ? comparator : comparator.reversed());

		// Rows are re-created at the end in sorted order, then the old ones are disposed.
		for (TableItem item : items) {
			TableItem moved = new TableItem(table, SWT.NONE);
			for (int i = 0; i < table.getColumnCount(); i++) {
				moved.setText(i, item.getText(i));
				moved.setImage(i, item.getImage(i));
			}
			moved.setChecked(item.getChecked());
			moved.setData(item.getData());
			moved.setData(item.getText(0), item.getData(item.getText(0)));
			item.dispose();
		}
		table.setSortColumn(column);
		table.setSortDirection(direction);
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {}

}
