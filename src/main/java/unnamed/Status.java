package unnamed;

/**
 * Setters raise a field's flag only when the value differs. serializeChanges emits each flagged
 * field once and then clears its flag.
 */
public class Status
{
	private boolean enabled;
	private int quantity;
	private boolean quantityChanged;
	private int price;
	private boolean priceChanged;
	private String name;
	private boolean nameChanged;
	private String description;
	private boolean descriptionChanged;
	private int status;
	private boolean statusChanged;
	private String code;
	private boolean codeChanged;
	private int type;
	private boolean typeChanged;

	public void setQuantity(int quantity)
	{
		// Fields start at 0, so a first value of 0 is not flagged.
		if (this.quantity!=quantity)
		{
			this.quantity = quantity;
			this.quantityChanged = true;
		}
	}

	public void setPrice(int price)
	{
		if (this.price!=price)
		{
			this.price = price;
			this.priceChanged = true;
		}
	}

	public void setName(String name)
	{
		// The comparison ignores case, so a change of case alone is not recorded. Setting null
		// over a value stores and flags it.
		if (this.name!=null)
		{
			if (!this.name.equalsIgnoreCase(name))
			{
				this.name = name;
				this.nameChanged = true;
			}
		}
		else
		{
			this.name = name;
			this.nameChanged = true;
		}
	}

	public void setDescription(String description)
	{
		if (this.description!=null)
		{
			if (!this.description.equalsIgnoreCase(description))
			{
				this.description = description;
				this.descriptionChanged = true;
			}
		}
		else
		{
			this.description = description;
			this.descriptionChanged = true;
		}
	}

	public void setStatus(int status)
	{
		if (this.status!=status)
		{
			this.status = status;
			this.statusChanged = true;
		}
	}

	public void setCode(String code)
	{
		if (this.code!=null)
		{
			if (!this.code.equalsIgnoreCase(code))
			{
				this.code = code;
				this.codeChanged = true;
			}
		}
		else
		{
			this.code = code;
			this.codeChanged = true;
		}
	}

	public void setType(int type)
	{
		if (this.type!=type)
		{
			this.type = type;
			this.typeChanged = true;
		}
	}

	/**
	 * Emits fields in fixed order, tags A to G, each as char 25 plus tag plus value. Returns an
	 * empty string when nothing changed.
	 */
	public String serializeChanges()
	{
		StringBuilder l = new StringBuilder();

		if (typeChanged)
		{
			l.append((char)25);
			l.append('A');
			l.append(type);
			typeChanged = false;
		}

		if (statusChanged)
		{
			l.append((char)25);
			l.append('B');
			l.append(status);
			statusChanged = false;
		}

		if (codeChanged)
		{
			l.append((char)25);
			l.append('C');
			l.append(code);
			codeChanged = false;
		}

		if (quantityChanged)
		{
			l.append((char)25);
			l.append('D');
			l.append(quantity);
			quantityChanged = false;
		}

		if (priceChanged)
		{
			l.append((char)25);
			l.append('E');
			l.append(price);
			priceChanged = false;
		}

		// A null name is skipped with its flag left set, so it is sent once a value arrives.
		if (nameChanged&&name!=null)
		{
			l.append((char)25);
			l.append('F');
			l.append(name);
			nameChanged = false;
		}

		// Same rule as name: the flag survives until a non-null description is written.
		if (descriptionChanged&&description!=null)
		{
			l.append((char)25);
			l.append('G');
			l.append(description);
			descriptionChanged = false;
		}
		return l.toString();
	}

	public void markAllChanged()
	{
		typeChanged = true;
		statusChanged = true;
		codeChanged = true;
		quantityChanged = true;
		priceChanged = true;
		nameChanged = true;
		descriptionChanged = true;
	}
}
