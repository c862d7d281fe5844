package com.eldanex.base.service;

/**
 * Usage counters. Each name is also the preference and usage-table key.
 */
public interface IUsage
{
	public enum USAGE
	{
		PROFILE_PIC_SET,
		SPACE_TYPE_COUNT_,
		SPACE_SEND_COMPLETED_COUNT,
		FILES_SENT_COUNT,
		FILES_SENT_FAILED_COUNT,
		FILES_SENT_WEBPICKUP_COUNT,
		FILES_SENT_BANDWIDTH_AVG_SIZE,
		FILES_RCVD_COUNT,
		FILES_RCVD_FAILED_COUNT,
		FILES_RCDV_WEBDROP_COUNT,
		FILES_RCVD_BANDWIDTH_AVG_SIZE
	}
}
