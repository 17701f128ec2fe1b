/*
 * Reports true once the book's load task has set loaded, whether or not loading failed.
 */
package com.beltabex.bookplayer.model;

import com.beltabex.bookplayer.task.ConditionCheck;

class BookReadyCondition implements ConditionCheck
{
    final Book book;

    BookReadyCondition(Book book)
    {
        this.book = book;
    }

    @Override
    public boolean isSatisfied()
    {
        return book.loaded;
    }
}
