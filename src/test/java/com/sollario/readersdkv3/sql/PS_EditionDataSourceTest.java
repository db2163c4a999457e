/*
 * Walks one edition row of PS_EditionDataSource through creation, download state changes and
 * deletion, reading it back with getEdition after each step, in the database of the Robolectric
 * application.
 */
package com.sollario.readersdkv3.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sollario.readersdkv3.sql.models.PS_EditionModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PS_EditionDataSourceTest {

	@Test
	public void keepsAnEditionThroughItsDownloadStatesUntilDeleted() {
		PS_EditionDataSource dataSource = new PS_EditionDataSource(RuntimeEnvironment.getApplication());
		// A guid with no row gives null, not an empty model.
		assertNull(dataSource.getEdition("e1"));

		dataSource.createEdition("e1", "pub1", 4, "Thursday", "2024-05-02", "The Sample Daily");
		PS_EditionModel edition = dataSource.getEdition("e1");
		// A new edition starts in state 0; the literals 2 and 4 below also pin the stored values
		// of STATE_DOWNLOADING and of the finished state.
		assertEquals(0, edition.download_state);
		assertEquals("pub1", edition.pubGuid);
		assertEquals(4, edition.pageCount);

		dataSource.setDownloadState("e1", PS_EditionModel.STATE_DOWNLOADING);
		assertEquals(2, dataSource.getEdition("e1").download_state);

		dataSource.notifyDownloadFinished("e1");
		assertEquals(4, dataSource.getEdition("e1").download_state);

		// After deleteEdition the guid reads as missing again.
		dataSource.deleteEdition("e1");
		assertNull(dataSource.getEdition("e1"));
	}
}
