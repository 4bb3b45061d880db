package com.valdador.pwfl.workflow.activity.transfer;

import org.springframework.stereotype.Service;

/**
 * The bean UserServiceImpl is wired with; activities are moved by TransferActivity.
 */
@Service
public class TransferActivityService {
}
