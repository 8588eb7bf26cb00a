package com.ixdevia.app.listener;

public interface DeleteItemListener {
    void deleteIDem(String id, int position);
}
