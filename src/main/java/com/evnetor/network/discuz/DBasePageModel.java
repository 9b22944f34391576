package com.evnetor.network.discuz;

import java.util.ArrayList;

/** One page of a list reply: its items, the total count, the page size and this page's index. */
@SuppressWarnings("rawtypes")
public class DBasePageModel {
	private ArrayList list;
	private int count;
	private int pageSize;
	private int pageIndex;

	public ArrayList getList() {
		return list;
	}

	public void setList(ArrayList list) {
		this.list = list;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public boolean isAvailable() {
		return list != null && !list.isEmpty();
	}

	/** No page follows this one: the page size is unknown, or this page reaches the count. */
	public boolean isLast() {
		return pageSize == 0 || pageIndex * pageSize >= count;
	}
}
