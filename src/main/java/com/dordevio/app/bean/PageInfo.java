/*
 * Generic page of results: paging counters plus that page's items in data.
 */
package com.dordevio.app.bean;

import java.util.List;

public class PageInfo<T> {

    public int count;//总数
    public int totalPages;//总页数
    public int currentPage;//当前页数

    public int pageSize;//记录数、条数

    public List<T> data;

}
