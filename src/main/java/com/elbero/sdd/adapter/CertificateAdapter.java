/*
 * Binds certificate rows to the name, the document number and the shared audit text. Status codes
 * 0 to 2 read as pending, passed or failed, and any other code leaves the status blank.
 */
package com.elbero.sdd.adapter;

import android.content.Context;
import android.view.View;

import com.elbero.sdd.R;
import com.elbero.sdd.model.Article;

import java.util.List;

/**
 * 工程师证书列表：证书名称、证件号码、审核状态
 */
public class CertificateAdapter extends BaseListAdapter<Article> {

	public CertificateAdapter(Context context, List<Article> certificates) {
		super(context, certificates, R.layout.item_certificate);
	}

	@Override
	protected void bindView(View view, int position, Article certificate) {
		setText(view, R.id.tv_name, certificate.getName());
		setText(view, R.id.tv_number, certificate.getNumber());
		setText(view, R.id.tv_status, auditText(certificate.getStatus()));
	}
}
