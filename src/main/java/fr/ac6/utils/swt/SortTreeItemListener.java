package fr.ac6.utils.swt;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Listener of a TreeColumn that sorts the top-level items of its Tree by the text of that column,
 * up on the first click and then alternately down and up. Each item is moved with its texts,
 * images, font, data, expanded state and its whole sub-tree.
 */
public class SortTreeItemListener implements SelectionListener {

	@Override
	public void widgetSelected(SelectionEvent e) {
		TreeColumn column = (TreeColumn) e.widget;
		Tree tree = column.getParent();
		int index = tree.indexOf(column);
		int direction = (tree.getSortColumn() == column && tree.getSortDirection() == SWT.UP) ? SWT.DOWN : SWT.UP;

		Comparator<TreeItem> comparator = Comparator.comparing(item -> item.getText(index), Collator.getInstance());
		TreeItem[] items = tree.getItems();
		Arrays.sort(items, direction == SWT.UP ? comparator : comparator.reversed());

		// Items are re-created at the end in sorted order, then the old ones are disposed.
		for (TreeItem item : items) {
			copyItem(item, new TreeItem(tree, SWT.NONE), tree.getColumnCount());
			item.dispose();
		}
		tree.setSortColumn(column);
		tree.setSortDirection(direction);
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {}

	/**
	 * Copies the item into the new item, then its children recursively.
	 */
	private void copyItem(TreeItem from, TreeItem to, int columns) {
		for (int i = 0; i < columns; i++) {
			to.setText(i, from.getText(i));
			to.setImage(i, from.getImage(i));
		}
		to.setFont(from.getFont());
		to.setData(from.getData());
		for (TreeItem child : from.getItems()) {
			copyItem(child, new TreeItem(to, SWT.NONE), columns);
		}
		to.setExpanded(from.getExpanded());
	}

}
